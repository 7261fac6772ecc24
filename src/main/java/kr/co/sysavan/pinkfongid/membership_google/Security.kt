package kr.co.sysavan.pinkfongid.membership_google

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that Play signed a purchase: BASE_64_ENCODED_PUBLIC_KEY is the app's Base64 X.509 RSA
 * public key (set by the game's setup), and verifyPurchase checks the Base64 SHA1withRSA signature
 * of the purchase's JSON. A missing key, data or signature, or any failure, fails the check.
 */
object Security {
    @JvmField
    var BASE_64_ENCODED_PUBLIC_KEY: String? = null

    fun verifyPurchase(signedData: String?, signature: String?): Boolean {
        val key = BASE_64_ENCODED_PUBLIC_KEY
        if (key.isNullOrEmpty() || signedData.isNullOrEmpty() || signature.isNullOrEmpty()) return false
        return try {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(publicKey)
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }
}
