/*
 * Shows a confirmation dialog for a product that can still be bought, choosing the dialog from the
 * product's subtype and its purchase-status checks. show dispatches to handlePtv or
 * handleInteractive. Each handler walks an ordered chain of checks on the product and builds an
 * AlertDialog for the first one that matches, or shows a toast when none applies. Every dialog is
 * non-cancelable, so the user has to press a button, and each button reports a ReturnData to the
 * caller's callback before the dialog is dismissed. The object keeps no state between calls.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {

    /**
     * Result handed to the callback: product stays null for Cancel and carries the params product
     * for Purchase and LoginWhenPurchase.
     */
    data class ReturnData(
        val case: Case,
        val product: Product? = null
    )

    /**
     * Input for one show call. The callback runs once per button press and is never called when a
     * handler falls through to the toast.
     */
    data class Params(
        override val context: Context,
        val product: Product,
        val callback: (ReturnData) -> Unit
    ) : DialogFactory.Params

    /**
     * Dispatches on the product's subtype. Each handler re-checks the type with require, which
     * throws IllegalArgumentException if it is reached with the other subtype.
     */
    override fun show(params: Params) {
        when (params.product) {
            is Product.Ptv -> handlePtv(params)
            is Product.Interactive -> handleInteractive(params)
        }
    }

    // 구매가능 케이스는 DifferentMarket, MultiSubscribed, RequireLoginWhenPurchaseSubs, SubscribedSubsButCanPurchaseForCurrentPid 뿐이다.
    private fun handlePtv(params: Params) {
        // Besides guarding, require smart-casts params.product to Product.Ptv, so Ptv-only members
        // resolve inside the with block below.
        require(params.product is Product.Ptv)
        // apply runs debugForPopup and returns the same product, so with's receiver is the product
        // and the bare names in the when are its members.
        with(params.product.apply { debugForPopup(params.context) }) {
            // Checks run top to bottom and the first true one wins; for example, a product that is
            // both multi-subscribed and requires login gets the duplicate-subscribe dialog, not
            // the login one.
            when {
                isDifferentMarket -> createMultiSubscribedDialog(params)
                isMultiSubscribe -> createMultiSubscribedDialog(params)
                isRequireLoginWhenPurchaseSubs() -> createRequireLoginWhenPurchaseSubsDialog(params)

                isSubscribedTotalSubsByCurrentPidButCanPurchase() -> createSubscribedSubsButCanPurchaseDialog(
                    params
                )

                else -> toast(
                    params.context,
                    if (MembershipManager.isTest()) {
                        "구매가능 Dialog error state : $purchaseStatus Invalid product type!"
                    } else {
                        // In test mode the toast shows the raw purchaseStatus; otherwise the user
                        // sees the localized unavailable message.
                        getString(params.context, R.string.membership_item_unavailable)
                    }
                )
            }
        }
    }

    private fun handleInteractive(params: Params) {
        // Same guard and smart cast as in handlePtv, here to Product.Interactive.
        require(params.product is Product.Interactive)
        with(params.product.apply { debugForPopup(params.context) }) {
            // Same first-match rule as handlePtv. A different-market product is settled inside the
            // first branch and never reaches the later checks, even if they would also match.
            when {
                isDifferentMarket -> {
                    when {
                        // isNcItem is tested before isTotalSubs, so an item flagged as both gets
                        // the already-subscribed dialog.
                        isNcItem -> createSubscribedSubsButCanPurchaseDialog(params)

                        isTotalSubs -> createMultiSubscribedDialog(params)
                        else -> toast(
                            params.context,
                            if (MembershipManager.isTest()) {
                                "구매가능 Dialog error state : $purchaseStatus Invalid product type!"
                            } else {
                                getString(params.context, R.string.membership_item_unavailable)
                            }
                        )
                    }
                }

                isMultiSubscribe -> createMultiSubscribedDialog(params)

                // 통합 구독이 이미 구매되어 있고, 아직 구매가능할 때
                isSubscribedTotalSubsButCanPurchase() -> createSubscribedSubsButCanPurchaseDialog(
                    params
                )

                // 다른 pid로 통합 구독이 이미 구매되어 있고, 아직 구매가능할 때
                isSubscribedTotalSubsByOtherPidButCanPurchase() -> createSubscribedSubsByOtherPidButCanPurchaseDialog(
                    params
                )

                // The login-required checks come after the already-subscribed ones, so a product
                // matching both shows the already-subscribed dialog.
                isRequireLoginWhenPurchaseSubs() -> createRequireLoginWhenPurchaseSubsDialog(params)

                isUnSubscribedSubsRequireLogin() -> createUnSubscribedRequireLogin(params)

                // 다른 pid로 NC 상품이 이미 구매되어 있고, 아직 구매가능할 때
                isPurchasedNcItemByOtherPidButCanPurchase() -> createPurchasedNcItemByOtherPidButCanPurchase(
                    params
                )

                else -> toast(
                    params.context, if (MembershipManager.isTest()) {
                        "구매가능 Dialog error state : $purchaseStatus"
                    } else {
                        // Unlike the other two fallbacks, the test-mode text here has no
                        // product-type suffix.
                        getString(params.context, R.string.membership_item_unavailable)
                    }
                )
            }
        }
    }

    private fun createDifferentMarketDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.different_market)
            .setNegativeButton(R.string.membership_cancel_purchase) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                // The callback runs before dismiss, so the caller gets the result while the dialog
                // is still on screen.
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { di, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    private fun createMultiSubscribedDialog(params: Params) {
        // The negative button uses the cancel-purchase label; the positive button returns the
        // product as a Purchase.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.duplicate_subscribe)
            .setNegativeButton(R.string.membership_cancel_purchase) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { di, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 통합 구독권이 구매되어있으나 아직 구매가능한 경우
    private fun createSubscribedSubsButCanPurchaseDialog(params: Params) {
        // Same button layout as the duplicate-subscribe dialog, but the negative button uses the
        // plain cancel label.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { di, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 다른 pid로 통합 구독권이 구매되어있으나 아직 구매가능한 경우
    private fun createSubscribedSubsByOtherPidButCanPurchaseDialog(params: Params) {
        // Same callbacks as the dialog above; only the message differs.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { di, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    private fun createRequireLoginWhenPurchaseSubsDialog(params: Params) {
        // The positive button is a login button, not a purchase button.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.require_login_when_purchase_subs)
            .setNegativeButton(R.string.membership_cancel) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { di, _ ->
                params.callback(ReturnData(case = Case.LoginWhenPurchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    private fun createUnSubscribedRequireLogin(params: Params) {
        // Reports the same Case values as the dialog above, so the callback cannot tell these two
        // dialogs apart.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { di, _ ->
                params.callback(ReturnData(Case.LoginWhenPurchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    private fun createPurchasedNcItemByOtherPidButCanPurchase(params: Params) {
        // Reached only from handleInteractive, after every other status check has failed.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { di, _ ->
                params.callback(ReturnData(Case.Cancel))
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { di, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                di.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Cancel comes from a negative button, and Purchase or LoginWhenPurchase from a positive one.
     * Back press and outside taps produce nothing, because every dialog sets setCancelable(false).
     */
    enum class Case {
        Cancel, Purchase, LoginWhenPurchase
    }
}
