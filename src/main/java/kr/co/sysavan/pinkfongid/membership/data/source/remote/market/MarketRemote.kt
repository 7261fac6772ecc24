/*
 * Declares the suspend operations a market source must provide: restore receipts, buy
 * subscriptions or in-app items, load SKU details and consume a SKU, each returning a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

internal interface MarketRemote {

    /**
     * A bare restore() passes false; the Google implementation forwards the flag unchanged to its
     * params builder.
     */
    suspend fun restore(isFullRestore: Boolean = false): Result<IAPReceipts>

    suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts>

    suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts>

    /**
     * Implementations may accept only their own market's SkuDetailRequest subtype.
     */
    suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>>

    suspend fun consume(sku: String): Result<ConsumeResult>
}
