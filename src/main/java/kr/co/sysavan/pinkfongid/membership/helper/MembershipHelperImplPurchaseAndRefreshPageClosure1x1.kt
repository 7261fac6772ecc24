package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.Result

internal class MembershipHelperImplPurchaseAndRefreshPageClosure1x1(private val onResult: (Result) -> Unit, private val pageResult: Result) :
    () -> Unit {
    override fun invoke() {
        onResult(pageResult)
    }
}
