/*
 * Listener for the dialog's confirm button: a click reports Case.Confirm through the params
 * callback and then dismisses the dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.DialogInterface

internal class UnPurchasableDialogFactoryCreateSubscribedSubsByOtherPidAndRequireLoginConfirmClosure(
    private val params: UnPurchasableDialogFactory.Params
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The callback is told before dismiss runs.
        params.callback.invoke(UnPurchasableDialogFactory.Case.Confirm)
        dialog.dismiss()
    }
}
