package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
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
    val onResult: (Result) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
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
                val pidToken = impl.pinkfongID.refreshToken()
                val rgToken = impl.membershipUseCase.rgToken
                val tokens = Token(pidAccessToken = pidToken, rgAccessToken = rgToken)
                val prodRequestParam = ProductRequest(
                    tokens = tokens,
                    isLive = impl.productUseCase.isPreLiveMode
                )
                val pageResult = impl.productUseCase.getPage(prodRequestParam)
                scope.runOnMain(
                    onMain = MembershipHelperImplPurchaseAndRefreshPageClosure1x1(this, pageResult)
                )
            }

            is Result.Error -> scope.runOnMain(
                onMain = {
                    onResult(purchaseResult)
                }
            )
        }
    }
}
