package kr.co.sysavan.pinkfongid.membership.ui.dialog

interface DialogFactory<T: DialogFactory.Params> {

    fun show(params: T)
    interface Params
}
