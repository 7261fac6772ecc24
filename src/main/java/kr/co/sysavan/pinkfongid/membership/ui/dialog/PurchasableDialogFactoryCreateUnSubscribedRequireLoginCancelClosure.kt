package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.DialogInterface

/**
 * 결제 다이얼로그 중 미가입 상태일 때 취소버튼이 눌렸을 때 반응하는 리스너이다.
 */
internal class PurchasableDialogFactoryCreateUnSubscribedRequireLoginCancelClosure(private val params: PurchasableDialogFactory.Params) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        params.callback.invoke(PurchasableDialogFactory.ReturnData(PurchasableDialogFactory.Case.Cancel))
        di.dismiss()
    }
}
