/*
 * Runs the market restore through the membership use case, then passes its result to
 * params.callback on the main thread; when callback is null the restore still runs but nothing is
 * reported.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplRestoreFromMarketClosure(
    val impl: MembershipHelperImpl,
    val params: RestoreParams
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val resultRestore = impl.membershipUseCase.restoreFromMarket(params)

        scope.runOnMain(
            {
                params.callback?.invoke(resultRestore)
            }
        )
    }
}
