/*
 * Drives the three dialog factories on a live AppCompatActivity under Robolectric and checks the
 * message and button labels shown for each product purchase status or error State, and the answer
 * each button hands to the callback. Every case pairs an input with a list of string resource ids
 * in the order message, negative, positive, where 0 means no text; shown() reads the screen back
 * in that same order, so the two lists compare directly. All callbacks append to one shared
 * answers list, and the click checks read its last entry.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The dialog that each purchase status and each error state calls for, and what its buttons answer. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * It sits in an init block so the flag is set before the activity below is built.
     */
    init { kr.co.sysavan.pinkfongid.membership.MembershipManager.isTest = false } // live texts, whatever an earlier class set
    /**
     * One activity per test instance hosts every dialog shown in that test.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Collects whatever each factory's callback passes back; only the last entry is checked after
     * a click.
     */
    private val answers = mutableListOf<Any>()

    /**
     * Resource id 0 means no text is expected, so it maps to null, matching an empty label in
     * shown().
     */
    private fun text(id: Int) = if (id == 0) null else activity.getString(id)

    /** The dialog on screen: its message and its [negative, positive] labels, or the toast shown instead. */
    private fun shown(): List<String?> {
        // Null when no dialog has been shown since the last reset.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        ShadowDialog.reset()
        // With no dialog, the toast text fills the message slot and both labels are null, so a
        // case listing a message and two zeros passes for a toast too; the toast record is cleared
        // so the next case starts fresh.
        if (dialog == null) return listOf(ShadowToast.getTextOfLatestToast(), null, null).also { ShadowToast.reset() }
        // A button with no text reads as an empty label, which becomes null to match a 0 in the
        // expected list.
        val label = { which: Int -> dialog.getButton(which).text.toString().ifEmpty { null } }
        // The dialog is dismissed after reading so it does not stay behind the next case.
        return listOf(dialog.findViewById<TextView>(android.R.id.message)!!.text.toString(),
            label(DialogInterface.BUTTON_NEGATIVE), label(DialogInterface.BUTTON_POSITIVE)).also { dialog.dismiss() }
    }

    /**
     * Clicks a button on the latest dialog, then runs the main looper until idle, so work posted
     * by the click has reached answers before the assertion.
     */
    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Interactive products default to the total-subs type; some cases pass nc-item to reach the
     * nc-item messages.
     */
    private fun interactive(status: String?, type: String = "total-subs") = Product.Interactive(type = type, purchaseStatus = status)
    private fun ptv(status: String?) = Product.Ptv(type = "total-subs", purchaseStatus = status)

    @Test
    fun purchasableStatusesAskToBuyOrToLogInFirst() {
        // Three label pairs, negative then positive: duplicate cases get a cancel-purchase button,
        // the others a plain cancel, and login cases a log-in button in place of purchase.
        val cancelBuy = listOf(R.string.membership_cancel_purchase, R.string.membership_purchase)
        val buy = listOf(R.string.membership_cancel, R.string.membership_purchase)
        val login = listOf(R.string.membership_cancel, R.string.membership_do_login)
        // The same status can give different text by type: duplicated_purchase_different_market
        // shows subscribed_subs_but_can_purchase on an nc-item but duplicate_subscribe on
        // total-subs. A null status, and already_subs_subscribed on ptv, give only the unavailable
        // message with no buttons.
        val cases = listOf(
            interactive("duplicated_purchase_different_market", "nc-item") to listOf(R.string.subscribed_subs_but_can_purchase) + buy,
            interactive("duplicated_purchase_different_market") to listOf(R.string.duplicate_subscribe) + cancelBuy,
            interactive("duplicate_subscribe") to listOf(R.string.duplicate_subscribe) + cancelBuy,
            interactive("subscribed_total_subs_but_can_purchase", "nc-item") to listOf(R.string.subscribed_subs_but_can_purchase) + buy,
            interactive("subscribed_total_subs_by_other_pid_but_can_purchase", "nc-item") to
                listOf(R.string.subscribed_subs_by_other_pid_but_can_purchase) + buy,
            interactive("require_login_when_purchase_total_subs") to listOf(R.string.require_login_when_purchase_subs) + login,
            interactive("unsubscribed_subs_require_login") to listOf(R.string.unsubscribed_subs_by_other_pid_and_require_login) + login,
            interactive("purchased_nc_item_by_other_pid_but_can_purchase") to
                listOf(R.string.purchased_nc_item_by_other_pid_but_can_purchase) + buy,
            interactive(null) to listOf(R.string.membership_item_unavailable, 0, 0),
            ptv("duplicated_purchase_different_market") to listOf(R.string.duplicate_subscribe) + cancelBuy,
            ptv("duplicate_subscribe") to listOf(R.string.duplicate_subscribe) + cancelBuy,
            ptv("require_login_when_purchase_total_subs") to listOf(R.string.require_login_when_purchase_subs) + login,
            ptv("subscribed_total_subs_by_current_id_but_can_purchase") to listOf(R.string.subscribed_subs_but_can_purchase) + buy,
            ptv("already_subs_subscribed") to listOf(R.string.membership_item_unavailable, 0, 0),
        )
        // Each status is shown and read back in turn; the status is the assertion message, so a
        // failing case names itself.
        for ((product, expected) in cases) {
            PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, product) { answers += it })
            assertEquals(product.purchaseStatus, expected.map(::text), shown())
        }

        // On the login-when-purchase dialog, positive must answer LoginWhenPurchase and negative
        // Cancel.
        val product = interactive("require_login_when_purchase_total_subs")
        for ((which, case) in listOf(DialogInterface.BUTTON_POSITIVE to PurchasableDialogFactory.Case.LoginWhenPurchase,
            DialogInterface.BUTTON_NEGATIVE to PurchasableDialogFactory.Case.Cancel)) {
            PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, product) { answers += it })
            click(which)
            // The purchasable factory answers a ReturnData that wraps the Case, so the case is
            // read from it.
            assertEquals(case, (answers.last() as PurchasableDialogFactory.ReturnData).case)
        }
        // A purchase answer also carries the product, compared here with a freshly built ptv of
        // the same status.
        PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, ptv("duplicate_subscribe")) { answers += it })
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(PurchasableDialogFactory.ReturnData(PurchasableDialogFactory.Case.Purchase, ptv("duplicate_subscribe")), answers.last())
    }

    @Test
    fun unpurchasableStatusesExplainWhyAndOfferLoginWhereItHelps() {
        // For unpurchasable dialogs a lone confirm sits in the negative slot and the positive
        // stays empty; login cases pair cancel with log in.
        val ok = listOf(R.string.membership_confirm, 0)
        val login = listOf(R.string.membership_cancel, R.string.membership_do_login)
        // Statuses whose dialog is the same whether the product is interactive or ptv; each is
        // checked for both types below.
        val both = listOf(
            "scheduled_for_sale" to listOf(R.string.scheduled_for_sale) + ok,
            "ready_for_down_up_grade" to listOf(R.string.ready_for_down_up_grade) + ok,
            "ready_for_down_up_grade_from_other_store" to listOf(R.string.ready_for_down_up_grade_other_store) + ok,
            "subscribed_from_other_stores" to listOf(R.string.subscribed_from_other_store) + ok,
            "not_supported_country" to listOf(R.string.not_supported_country) + ok,
            "subscribed_total_subs_by_other_pid" to listOf(R.string.subscribed_subs_by_other_pid) + ok,
        )
        // The shared statuses are expanded for both types, then the type-specific ones are
        // appended; here too an interactive null status gives the unavailable message with no
        // buttons.
        val cases = both.map { (s, e) -> interactive(s) to e } + both.map { (s, e) -> ptv(s) to e } + listOf(
            interactive("subscribed_subs_total_by_other_pid_and_require_login") to
                listOf(R.string.subscribed_subs_by_other_pid_and_require_login) + login,
            interactive("purchased_nc_item_by_other_pid_and_require_login") to
                listOf(R.string.purchased_nc_item_by_other_pid_and_require_login) + ok,
            interactive("already_purchased") to listOf(R.string.already_purchased) + ok,
            interactive("already_subscribed") to listOf(R.string.already_subscribed) + ok,
            interactive(null) to listOf(R.string.membership_item_unavailable, 0, 0),
            ptv("subscribed_total_subs_by_other_pid_and_require_login") to
                listOf(R.string.subscribed_subs_by_other_pid_and_require_login) + login,
            ptv("subscribed_ptv_subs_by_other_pid_and_require_login") to
                listOf(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login) + login,
            ptv("subscribed_ptv_subs_by_other_pid") to listOf(R.string.purchased_nc_item_by_other_pid_and_require_login) + ok,
            ptv("already_subs_subscribed") to listOf(R.string.already_subscribed) + ok,
        )
        for ((product, expected) in cases) {
            UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, product) { answers += it })
            assertEquals(product.purchaseStatus, expected.map(::text), shown())
        }

        // Unlike the purchasable factory, this one answers the bare Case: positive gives Login,
        // negative Confirm.
        for ((which, case) in listOf(DialogInterface.BUTTON_POSITIVE to UnPurchasableDialogFactory.Case.Login,
            DialogInterface.BUTTON_NEGATIVE to UnPurchasableDialogFactory.Case.Confirm)) {
            UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, ptv("subscribed_ptv_subs_by_other_pid_and_require_login")) { answers += it })
            click(which)
            assertEquals(case, answers.last())
        }
        // A status that calls for no dialog on the ptv page shows nothing.
        ShadowDialog.reset()
        // Dialogs were reset just before, so a null latest dialog can only mean this call showed
        // none.
        UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, ptv(null)) { answers += it })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun eachErrorStateHasItsDialog() {
        // Every HTTP error state shares one retry dialog: the server-error message, close on the
        // negative button and retry on the positive.
        val retry = listOf(R.string.membership_http_server_error, R.string.membership_close, R.string.membership_retry)
        // UNKNOWN_HOST and RETRY_OVER offer only confirm, DEVELOPER_ERROR shows the server-error
        // text with no buttons, and SYNC_ERROR and ERROR share the sync-error retry dialog.
        val cases = listOf(State.HTTP_BAD_REQUEST, State.HTTP_UNAUTHORIZED, State.HTTP_FORBIDDEN, State.HTTP_NOT_FOUND,
            State.HTTP_REQUEST_TIMEOUT, State.HTTP_SERVER_ERROR).map { it to retry } + listOf(
            State.UNKNOWN_HOST to listOf(R.string.membership_unknown_host, R.string.membership_confirm, 0),
            State.RETRY_OVER to listOf(R.string.membership_http_retry_over, R.string.membership_confirm, 0),
            State.DEVELOPER_ERROR to listOf(R.string.membership_http_server_error, 0, 0),
            State.SYNC_ERROR to listOf(R.string.membership_sync_error, R.string.membership_close, R.string.membership_retry),
            State.ERROR to listOf(R.string.membership_sync_error, R.string.membership_close, R.string.membership_retry),
        )
        // The state name labels each assertion, so a failing case names its state.
        for ((state, expected) in cases) {
            StateDialogFactory.show(StateDialogFactory.Params(activity, state) { answers += it })
            assertEquals(state.name, expected.map(::text), shown())
        }
        // Retry on the positive button answers the bare Retry case.
        StateDialogFactory.show(StateDialogFactory.Params(activity, State.HTTP_SERVER_ERROR) { answers += it })
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(StateDialogFactory.Case.Retry, answers.last())
    }
}
