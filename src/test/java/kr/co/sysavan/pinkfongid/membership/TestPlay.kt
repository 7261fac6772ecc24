package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kr.co.sysavan.pinkfongid.membership_google.BillingClientLifecycle
import java.security.PrivateKey
import java.security.Signature
import org.json.JSONObject

/**
 * The tests' hand on the Play Billing stand-in: the account buys a sku (its purchase and token go
 * to the stand-in's store), and `payFlows` makes the app's billing flows end paid until `reset`.
 */
object TestPlay {
    private var count = 0
    private var unpaid: BillingClient? = null
    private val field = BillingClientLifecycle::class.java.getDeclaredField("billingClient").apply { isAccessible = true }

    /** The account buys [sku]; Play signs the purchase with [key] when one is given. */
    fun buy(sku: String, key: PrivateKey? = null): Purchase {
        val json = JSONObject().put("orderId", "GPA.${++count}").put("productId", sku).put("purchaseToken", "token-$count")
            .put("purchaseTime", System.currentTimeMillis()).toString()
        val signature = key?.let {
            Signature.getInstance("SHA1withRSA").run { initSign(it); update(json.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP) }
        }
        return Purchase(json, signature.orEmpty()).also { PlayStore.purchases.add(it) }
    }

    /** The Play Billing client that the app's billing lifecycle holds. */
    fun client(app: Application) = field.get(BillingClientLifecycle.getInstance(app)) as BillingClient

    fun payFlows(app: Application) {
        val lifecycle = BillingClientLifecycle.getInstance(app)
        unpaid = client(app)
        field.set(lifecycle, PayingClient(lifecycle).apply { startConnection(lifecycle) })
    }

    fun reset(app: Application) {
        PlayStore.purchases.clear()
        unpaid?.let { field.set(BillingClientLifecycle.getInstance(app), it) }
        unpaid = null
    }

    private class PayingClient(listener: PurchasesUpdatedListener) : BillingClient(listener) {
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            val purchase = buy(params.sku!!)
            Handler(Looper.getMainLooper()).post {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
            return BillingResult(BillingResponseCode.OK)
        }
    }
}
