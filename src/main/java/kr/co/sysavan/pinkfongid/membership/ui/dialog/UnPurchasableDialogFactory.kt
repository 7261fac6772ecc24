/*
 * Picks and shows a blocking alert dialog that explains why a membership product cannot be bought.
 * show sends each product to a handler for its subtype. The handler tests the product's status
 * flags and predicates in a fixed order and builds the dialog for the first one that holds. Every
 * builder reads the same Params for the Context, the message and the callback. Dialogs cannot be
 * cancelled, so the user leaves only through a button; inline listeners report Case.Confirm and
 * then dismiss, while some buttons use separate listener classes built from the same Params.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * It handles dialog of unpurchasable status.
 *
 * @see DialogFactory
 *
 */
object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {

    /**
     * Holds everything a dialog needs: context builds the AlertDialog and resolves strings,
     * product's status selects the dialog, and callback receives the user's choice. The same
     * instance is passed unchanged to every builder.
     */
    data class Params(
        override val context: Context,
        val product: Product,
        val callback: (Case) -> Unit
    ) : DialogFactory.Params

    /**
     * Outcome sent to callback; every inline listener in this object reports Confirm, including
     * the cancel-free single-button dialogs.
     */
    enum class Case {
        Confirm,
        Login
    }

    /**
     * Dispatches on the runtime subtype of product; each handler repeats the type check with
     * require, so it must only be reached through this when.
     */
    override fun show(params: Params) = with(params) {
        when (product) {
            is Product.Ptv -> handlePtv(this)
            is Product.Interactive -> handleInteractive(this)
        }
    }

    /**
     * Shows the dialog of the first check that is true, so order sets priority: a product that is
     * both scheduled for sale and in an unsupported country gets only the scheduled-sale dialog.
     */
    private fun handlePtv(params: Params) = with(params) {
        // Throws IllegalArgumentException for any other subtype and lets the checks below use Ptv
        // members.
        require(product is Product.Ptv)
        with(product) {

            // Runs on every entry, before any status check, whichever branch later matches.
            debugForPopup(context)
            when {
                isScheduledSale -> createScheduledSaleDialog(params)
                isReadyForDownUpGrade -> createReadyForDownUpGradeDialog(params)
                isReadyForDownUpGradeFromOtherStore -> createReadyForDownUpGradeOtherStoreDialog(params)
                isSubscribedFromOtherStores -> createSubscribedFromOtherStoresDialog(params)
                isNotSupportedCountry -> createNotSupportedCountry(params)
                // Here the login-required total-subscription check comes before the plain one;
                // handleInteractive tests the two in the reverse order, so a product for which
                // both hold gets a different dialog depending on its subtype.
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> createSubscribedSubsByOtherPidAndRequireLogin(params)
                isSubscribedTotalSubsByOtherPid() -> createSubscribedSubsByOtherPid(params)
                isSubscribedPtvSubsByOtherPidAndRequireLogin() -> createSubscribedPtvSubsByOtherPidAndRequireLogin(params)
                // A PTV subscription held by another pid reuses the dialog worded for an item
                // purchased by another pid with login required, which offers only a confirm
                // button.
                isSubscribedPtvSubsByOtherPid() -> {
                    createPurchasedItemByOtherPidAndRequireLogin(params)
                }
                // This when has no else branch, so if no check holds nothing is shown and callback
                // is never called.
                isAlreadySubsSubscribed() -> createAlreadySubscribed(params)
            }
        }
    }

    /**
     * Uses the same priority scheme as handlePtv, adds purchased-item checks, and shows a toast
     * instead of a dialog when no status matches.
     */
    private fun handleInteractive(params: Params) = with(params) {
        require(product is Product.Interactive)
        with(product) {

            debugForPopup(context)
            when {
                isScheduledSale -> createScheduledSaleDialog(params)
                isReadyForDownUpGrade -> createReadyForDownUpGradeDialog(params)
                isReadyForDownUpGradeFromOtherStore -> createReadyForDownUpGradeOtherStoreDialog(params)
                isSubscribedFromOtherStores -> createSubscribedFromOtherStoresDialog(params)
                isNotSupportedCountry -> createNotSupportedCountry(params)
                isSubscribedTotalSubsByOtherPid() -> createSubscribedSubsByOtherPid(params)
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> createSubscribedSubsByOtherPidAndRequireLogin(params)
                isPurchasedNcItemByOtherPidAndRequireLogin() -> createPurchasedItemByOtherPidAndRequireLogin(params)
                // Checked before isAlreadySubscribed, so a product reporting both gets the
                // already-purchased message.
                isAlreadyPurchased() -> createAlreadyPurchased(params)
                isAlreadySubscribed() -> createAlreadySubscribed(params)
                else -> {
                    // Fallback with no dialog and no callback: in test mode the toast shows the
                    // raw status for diagnosis, otherwise a generic item-unavailable string.
                    toast(
                        context,
                        if (MembershipManager.isTest()) {
                            "구매불가 Dialog error state : $status"
                        } else {
                            getString(
                                context,
                                R.string.membership_item_unavailable
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * Single-button template shared by most builders below: a message, a confirm button that
     * reports Case.Confirm, and no dismissal by back press or outside touch.
     */
    private fun createScheduledSaleDialog(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.scheduled_for_sale)
            .setNegativeButton(
                R.string.membership_confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    callback(Case.Confirm)
                    // Dismissed only after the callback returns, because setCancelable(false)
                    // leaves the button as the only way out.
                    dialog.dismiss()
                })
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same template with the ready-for-down-up-grade message; reached second in both handlers,
     * after the scheduled-sale check.
     */
    private fun createReadyForDownUpGradeDialog(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.ready_for_down_up_grade)
            .setNegativeButton(
                R.string.membership_confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    callback(Case.Confirm)
                    dialog.dismiss()
                })
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same template, chosen when the down/up-grade readiness belongs to another store.
     */
    private fun createReadyForDownUpGradeOtherStoreDialog(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.ready_for_down_up_grade_other_store)
            .setNegativeButton(
                R.string.membership_confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    callback(Case.Confirm)
                    dialog.dismiss()
                })
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same template for a subscription made through another store; checked only after both
     * down/up-grade flags are false.
     */
    private fun createSubscribedFromOtherStoresDialog(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.subscribed_from_other_store)
            .setNegativeButton(
                R.string.membership_confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    callback(Case.Confirm)
                    dialog.dismiss()
                })
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same single-button template with the plain subscribed message.
     */
    private fun createSubscribedDialog(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.subscribed)
            .setNegativeButton(
                R.string.membership_confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    callback(Case.Confirm)
                    dialog.dismiss()
                })
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same template, chosen only when all earlier store and grade checks are false.
     */
    private fun createNotSupportedCountry(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.not_supported_country)
            .setNegativeButton(
                R.string.membership_confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    callback(Case.Confirm)
                    dialog.dismiss()
                })
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Unlike the template, the confirm button's listener is a separate class built from params, so
     * what it reports to callback is decided there.
     */
    private fun createSubscribedSubsByOtherPid(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.subscribed_subs_by_other_pid)
            .setNegativeButton(
                R.string.membership_confirm,
                UnPurchasableDialogFactoryCreateSubscribedSubsByOtherPidClosure(params)
            )
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Has two buttons, cancel and do-login, each with its own listener class built from the same
     * params; since the dialog cannot be cancelled, these buttons are the only way out.
     */
    private fun createSubscribedSubsByOtherPidAndRequireLogin(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.subscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(
                R.string.membership_cancel,
                UnPurchasableDialogFactoryCreateSubscribedSubsByOtherPidAndRequireLoginConfirmClosure(
                    params
                )
            )
            .setPositiveButton(
                R.string.membership_do_login,
                UnPurchasableDialogFactoryCreateSubscribedSubsByOtherPidAndRequireLoginLoginClosure(
                    params
                )
            )
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Reached from handlePtv for PTV subscriptions by another pid and from handleInteractive for
     * isPurchasedNcItemByOtherPidAndRequireLogin; although the message concerns login, only a
     * confirm button is offered.
     */
    private fun createPurchasedItemByOtherPidAndRequireLogin(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Shared by both handlers, where its check is the last one in the when.
     */
    private fun createAlreadySubscribed(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.already_subscribed)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Only handleInteractive reaches this, for products whose isAlreadyPurchased holds before
     * isAlreadySubscribed is tested.
     */
    private fun createAlreadyPurchased(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.already_purchased)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Same two-button layout as createSubscribedSubsByOtherPidAndRequireLogin, with the
     * PTV-specific message and its own listener classes.
     */
    private fun createSubscribedPtvSubsByOtherPidAndRequireLogin(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login)
            .setNegativeButton(
                R.string.membership_cancel,
                UnPurchasableDialogFactoryCreateSubscribedPtvSubsByOtherPidAndRequireLoginConfirmClosure(
                    params
                )
            )
            .setPositiveButton(
                R.string.membership_do_login,
                UnPurchasableDialogFactoryCreateSubscribedPtvSubsByOtherPidAndRequireLoginLoginClosure(
                    params
                )
            )
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    /**
     * Single confirm button whose listener class receives params, like
     * createSubscribedSubsByOtherPid.
     */
    private fun createSubscribedTotalSubsByCurrentPid(params: Params) = with(params) {
        AlertDialog.Builder(context)
            .setMessage(R.string.subscribed_total_subs_by_current_pid)
            .setNegativeButton(
                R.string.membership_confirm,
                UnPurchasableDialogFactoryCreateSubscribedTotalSubsByCurrentPidClosure(params)
            )
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

}
