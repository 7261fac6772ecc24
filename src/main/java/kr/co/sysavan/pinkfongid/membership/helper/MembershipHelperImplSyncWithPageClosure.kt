/*
 * Syncs the user's owned membership items, then fetches the product page and reports one outcome
 * to onResult on the main thread. Login state decides whether sync runs with a fresh access token
 * or with none. A failed token refresh or any error result ends the flow early. On success, the
 * page and a combined state go to MembershipHelperImplSyncWithPageResultClosure.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens
import kr.co.sysavan.pinkfongid.membership.util.refreshToken
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

/**
 * Coroutine body of syncWithPage: syncs the membership, then loads the product page
 * and reports the outcome on the main thread.
 */
internal class MembershipHelperImplSyncWithPageClosure(
    private val helper: MembershipHelperImpl,
    val onResult: (Result<ProductPage>) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val isLoggedIn = helper.pinkfongID.isLoggedIn
        // Logged-out users sync with a null token. Logged-in users need fresh tokens first, and if
        // that fails the result becomes PID_ERROR without calling sync.
        val syncResult = if (!isLoggedIn) {
            helper.membershipUseCase.sync(accessToken = null, isLoggedIn)
        } else {
            val performResult = helper.pinkfongID.performActionWithFreshTokens()
            if (!performResult.success) {
                Result.error(State.PID_ERROR)
            } else {
                helper.membershipUseCase.sync(performResult.accessToken, isLoggedIn)
            }
        }

        // A sync error is passed on unchanged and ends the coroutine, so the page is never
        // requested.
        if (syncResult is Result.Error) {
            scope.runOnMain {
                onResult(syncResult)
            }
            return
        }

        syncResult as Result.Success<List<OwnedItem>>
        // The page request carries the ID refresh token together with the membership rg token.
        val pageResult = helper.productUseCase.getPage(
            ProductRequest(
                token = Token(
                    helper.pinkfongID.refreshToken(),
                    helper.membershipUseCase.getRgToken(),
                ),
                isPreLive = helper.productUseCase.isPreLiveMode(),
            )
        )
        if (pageResult is Result.Error) {
            scope.runOnMain {
                onResult(pageResult)
            }
            return
        }

        pageResult as Result.Success<ProductPage>
        // A successful result can still carry SYNC_ERROR. If either result has it, the overall
        // state is SYNC_ERROR; otherwise it is OK.
        val state = listOf(syncResult, pageResult).let { results ->
            if (results.any { it.state == State.SYNC_ERROR }) {
                State.SYNC_ERROR
            } else {
                State.OK
            }
        }
        scope.runOnMain(MembershipHelperImplSyncWithPageResultClosure(onResult, pageResult, state))
    }
}
