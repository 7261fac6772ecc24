/*
 * Listener for the dialog's login button: a click reports Case.Login through the params callback
 * and then dismisses the dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.DialogInterface

internal class UnPurchasableDialogFactoryCreateSubscribedSubsByOtherPidAndRequireLoginLoginClosure(
    private val params: UnPurchasableDialogFactory.Params
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The callback is told before dismiss runs.
        params.callback.invoke(UnPurchasableDialogFactory.Case.Login)
        dialog.dismiss()
    }
}
