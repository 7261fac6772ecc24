package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.DialogInterface

/**
 * 결제 다이얼로그 중 다른 PID 로 정기결제 중일 때 취소버튼이 눌렸을 때 반응하는 리스너이다.
 */
internal class PurchasableDialogFactoryCreateSubscribedSubsByOtherPidButCanPurchaseDialogCancelClosure(private val params: PurchasableDialogFactory.Params) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        params.callback.invoke(PurchasableDialogFactory.ReturnData(PurchasableDialogFactory.Case.Cancel))
        di.dismiss()
    }
}
