/*
 * Runs a Google subscription or non-consumable purchase, chosen by the params subtype, and
 * delivers the result on the main thread.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlinx.coroutines.CoroutineScope
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.util.runOnMain

internal class MembershipHelperImplPurchaseClosure(
    private val impl: MembershipHelperImpl,
    private val params: PurchaseParams,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The when has no else branch, so each new PurchaseParams subtype needs its own branch
        // here.
        val result = when (params) {
            is PurchaseParams.Google.Subs -> {
                impl.purchaseSubs(params)
            }

            is PurchaseParams.Google.NonConsume -> {
                impl.purchaseInApp(params)
            }
        }

        scope.runOnMain {
            // When callback is null, the result is dropped.
            params.callback?.invoke(result)
        }
    }
}
