/*
 * Wraps an ActivityResultHelper so that the SKU waiting for a login-then-purchase flow survives
 * activity recreation. init restores it from the saved Bundle, and saveInstanceState writes it
 * back. All other calls are forwarded.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

internal class ActivityResultDelegate(private val helper: ActivityResultHelper) : ActivityResultHelper {
    companion object {
        private const val SKU_FOR_LOGIN_AFTER_PURCHASE = "skuForLoginAfterPurchase"
    }

    /**
     * With a null savedInstanceState the pending SKU is reset to null before the helper is
     * initialised.
     */
    fun init(activity: AppCompatActivity, savedInstanceState: Bundle?) {
        skuForLoginAfterPurchase = savedInstanceState?.getString(SKU_FOR_LOGIN_AFTER_PURCHASE)
        helper.init(activity)
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(SKU_FOR_LOGIN_AFTER_PURCHASE, skuForLoginAfterPurchase)
    }

    /**
     * Has no backing field, so reads and writes go straight to the helper's value.
     */
    override var skuForLoginAfterPurchase: String?
        get() = helper.skuForLoginAfterPurchase
        set(value) {
            helper.skuForLoginAfterPurchase = value
        }

    /**
     * Unlike the Bundle overload, this leaves the pending SKU untouched.
     */
    override fun init(activity: FragmentActivity) {
        helper.init(activity)
    }

    override fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        helper.performActivityResult(activity, requestCode, resultCode, data)
    }
}
