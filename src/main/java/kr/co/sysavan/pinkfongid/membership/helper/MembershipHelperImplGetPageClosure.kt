/*
 * Loads a product page for the current user and passes it to onResult on the main thread. It gets
 * a fresh access token when logged in and registers first if needed. Then it builds a Token and a
 * ProductRequest for the page call.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplGetPageClosure(
    private val impl: MembershipHelperImpl,
    private val onResult: (Result<ProductPage>) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val accessToken = if (impl.pinkfongID.isLoggedIn) {
            // The success flag is not checked, so the page load goes on with whatever access token
            // the refresh returns.
            impl.pinkfongID.performActionWithFreshTokens().accessToken
        } else {
            null
        }

        // This force-registering fetch runs before getRgToken is read below, and its result is
        // discarded.
        if (!impl.membershipUseCase.isRegister()) {
            impl.membershipUseCase.fetchOwnedItems(accessToken, impl.pinkfongID.isLoggedIn, true)
        }

        val token = Token(
            accessToken,
            impl.membershipUseCase.getRgToken(),
        )
        val request = ProductRequest(
            token,
            impl.productUseCase.isPreLiveMode()
        )
        val pageResult = impl.productUseCase.getPage(request)

        scope.runOnMain {
            onResult(pageResult)
        }
    }
}
