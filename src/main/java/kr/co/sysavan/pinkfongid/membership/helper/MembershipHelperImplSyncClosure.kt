/*
 * Syncs membership with a path chosen by PinkfongID login state, then passes the Result to the
 * optional params.callback on the main thread.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplSyncClosure(
    val impl: MembershipHelperImpl,
    val params: SyncParams
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val isLoggedIn = impl.pinkfongID.isLoggedIn

        // isLoggedIn is read once, so exactly one takeIf passes: a logged-out user syncs with a
        // null token and false, while a logged-in user first obtains fresh tokens.
        val resultSync = isLoggedIn.takeIf {
            !it
        }?.let {
            impl.membershipUseCase.sync(
                null,
                false
            )
        } ?: isLoggedIn.takeIf {
            it
        }?.let {
            impl.pinkfongID.performActionWithFreshTokens().run {
                // If fetching fresh tokens fails, sync is skipped and PID_ERROR is reported
                // instead.
                if (!this.success) Result.error(State.PID_ERROR)
                else impl.membershipUseCase.sync(
                    accessToken = this.accessToken,
                    isLoggedIn = true
                )
            }
        }!!

        // With a null callback the sync result is dropped.
        scope.runOnMain(
            {
                params.callback?.invoke(resultSync)
            }
        )
    }
}
