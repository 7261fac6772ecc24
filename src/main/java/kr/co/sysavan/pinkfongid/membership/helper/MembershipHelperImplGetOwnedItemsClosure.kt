/*
 * Fetches the owned-item list off the main thread and passes the result to a
 * MembershipHelperImplGetOwnedItemsResultClosure run on the main thread. A logged-in user gets
 * fresh tokens first, and the fetch uses that access token. A guest fetches with no token.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplGetOwnedItemsClosure(
    private val impl: MembershipHelperImpl,
    val params: OwnedItemParams,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ownedItemsResult = if (impl.pinkfongID.isLoggedIn) {
            val callbackResult = impl.pinkfongID.performActionWithFreshTokens()

            if (callbackResult.success) {
                impl.membershipUseCase.fetchOwnedItems(callbackResult.accessToken, true, params.isForceRegister)
            } else {
                // If the token refresh fails, nothing is fetched and HTTP_SERVER_ERROR is
                // reported; the code does not fall back to a guest fetch.
                Result.error(State.HTTP_SERVER_ERROR)
            }
        } else {
            impl.membershipUseCase.fetchOwnedItems(null, false, params.isForceRegister)
        }

        scope.runOnMain(MembershipHelperImplGetOwnedItemsResultClosure(this, ownedItemsResult))
    }
}
