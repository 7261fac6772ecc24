/*
 * Works as a suspend function object that receives a CoroutineScope. The type of params picks
 * between subscription and in-app purchase. A successful purchase builds a Token from a freshly
 * refreshed PinkfongID token plus the Rg token and fetches the page with the current pre-live
 * flag; a failed purchase skips the page fetch.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.util.refreshToken
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

// Purchases the product, then reloads the product page and reports it on the main thread.
internal class MembershipHelperImplPurchaseAndRefreshPageClosure(
    val impl: MembershipHelperImpl,
    val params: PurchaseParams,
    val onResult: (Result<ProductPage>) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // As an expression with no else branch, this when compiles only because the two Google
        // cases cover every PurchaseParams subtype.
        val purchaseResult =  when (params) {
            is PurchaseParams.Google.Subs -> {
                impl.purchaseSubs(params)
            }

            is PurchaseParams.Google.NonConsume -> {
                impl.purchaseInApp(params)
            }
        }
        when (purchaseResult) {
            is Result.Success -> {
                // The token is refreshed only after the purchase succeeds, so the page request
                // carries current credentials.
                val pidToken = impl.pinkfongID.refreshToken()
                val rgToken = impl.membershipUseCase.getRgToken()
                val tokens = Token(pidToken, rgToken)
                val prodRequestParam = ProductRequest(
                    token = tokens,
                    isPreLive = impl.productUseCase.isPreLiveMode()
                )
                // Whether this call succeeds or fails, its Result is what onResult receives.
                val pageResult = impl.productUseCase.getPage(prodRequestParam)
                scope.runOnMain(
                    MembershipHelperImplPurchaseAndRefreshPageResultClosure(onResult, pageResult)
                )
            }

            is Result.Error -> scope.runOnMain(
                {
                    // The purchase error is forwarded unchanged, typed as a ProductPage result.
                    onResult(purchaseResult)
                }
            )
        }
    }
}
