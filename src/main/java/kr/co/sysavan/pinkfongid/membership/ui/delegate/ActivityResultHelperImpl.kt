/*
 * Handles login results on product screens. When the view model asks for a purchase that needs
 * login, the SKU is stored and login is started. The login result then either resumes that
 * purchase or just syncs. init must run first, or no purchase request is observed. Failures other
 * than user cancellation are shown as a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.toast
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.RequestCode

internal class ActivityResultHelperImpl (private val viewModel: ProductViewModel<*>, private val pinkfongId: PinkfongID) :
    ActivityResultHelper {
    /**
     * Null means no purchase is pending. It is set when a purchase request is observed and cleared
     * once that purchase is resumed.
     */
    override var skuForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        // The observer is tied to the activity's lifecycle. A product with null inApp stores a
        // null SKU, so the later successful login only syncs.
        viewModel.purchaseAfterLogin.observe(activity, Observer { product ->
            skuForLoginAfterPurchase = product.inApp?.sku
            pinkfongId.login(activity, RequestCode.LoginAndPurchase.code)
        })
    }

    override fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than these two are ignored.
        when (requestCode) {
            RequestCode.Login.code -> {
                handleLogin(activity, resultCode, data)
            }
            RequestCode.LoginAndPurchase.code -> {
                handleLoginAndPurchase(activity, resultCode, data)
            }
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data)
        when (result.success) {
            true -> {
                viewModel.sync()
            }
            false -> {
                // A cancelled login returns silently, with no toast.
                if (result.isAuthCancelled()) {
                    return
                }
                activity.toast(result.getErrorDescription(activity))
            }
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data)
        when (result.success) {
            true -> {
                val sku = skuForLoginAfterPurchase
                // If a SKU is stored, the purchase is resumed and the SKU is cleared, so a later
                // login result does not buy it again. With no SKU stored, the login only syncs.
                if (sku != null) {
                    viewModel.refreshAndPurchase(activity, sku, pinkfongId.isLoggedIn)
                    skuForLoginAfterPurchase = null
                } else {
                    viewModel.sync()
                }
            }
            false -> {
                if (result.isAuthCancelled()) {
                    return
                }
                activity.toast(result.getErrorDescription(activity))
            }
        }
    }
}
