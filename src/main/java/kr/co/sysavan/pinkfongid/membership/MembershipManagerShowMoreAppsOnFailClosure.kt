/*
 * Wraps a Runnable as a Kotlin function, so invoking the closure runs onFail.
 */
package kr.co.sysavan.pinkfongid.membership

internal class MembershipManagerShowMoreAppsOnFailClosure(private val onFail: Runnable) : () -> Unit {
    override fun invoke() {
        onFail.run()
    }
}
