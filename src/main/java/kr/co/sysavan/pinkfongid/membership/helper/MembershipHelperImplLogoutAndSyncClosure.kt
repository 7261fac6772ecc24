/*
 * Logs the user out and, only if that succeeds, clears both caches and syncs as a guest. A failed
 * logout yields PID_LOGOUT_FAIL and leaves the caches alone. Either result reaches onResult on the
 * main thread.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.util.logout
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplLogoutAndSyncClosure(
    private val impl: MembershipHelperImpl,
    private val onResult: (Result<List<OwnedItem>>) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = if (impl.pinkfongID.logout().success) {
            impl.productUseCase.clearCache()
            impl.membershipUseCase.clearCache()
            impl.membershipUseCase.sync(null, false)
        } else {
            Result.error(State.PID_LOGOUT_FAIL)
        }

        scope.runOnMain {
            onResult(result)
        }
    }
}
