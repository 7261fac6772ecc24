package kr.co.sysavan.pinkfongid.membership

internal class MembershipManagerShowMoreAppsShowKidsLockDelegateClosure1x2(private val onFail: Runnable) : () -> Unit {
    override fun invoke() {
        onFail.run()
    }
}
