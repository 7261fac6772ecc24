/*
 * Reads the registration state from the membership use case and reports its negation to
 * onShouldRegist on the main thread, so true means registration is still needed.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplShouldRegistReceiptClosure(
    val impl: MembershipHelperImpl,
    val onShouldRegist: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val shouldRegister = !impl.membershipUseCase.isRegister()

        scope.runOnMain(
            {
                onShouldRegist(shouldRegister)
            }
        )
    }
}
