/*
 * Declares the contract for market-backed in-app purchases and subscriptions. Every member returns
 * a Result wrapper except isRegister, getRgToken and clear. Purchase and fetch come in logged-out
 * and logged-in pairs, and the logged-in form also takes Headers.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface MarketRepository {

    suspend fun isRegister(): Boolean

    /**
     * This is a plain, non-suspending call, so callers can read it outside a coroutine.
     */
    fun getRgToken(): String?

    suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>>

    /**
     * The bound T lets callers pass any PurchaseParams subtype, and the logged-out purchase calls
     * take no Headers.
     */
    suspend fun <T : PurchaseParams> purchaseInAppWithLoggedOut(params: T): Result<List<OwnedItem>>

    suspend fun <T : PurchaseParams> purchaseSubsWithLoggedOut(params: T): Result<List<OwnedItem>>

    suspend fun <T : PurchaseParams> purchaseInAppWithLoggedIn(
        params: T,
        header: Headers
    ): Result<List<OwnedItem>>

    suspend fun <T : PurchaseParams> purchaseSubsWithLoggedIn(
        params: T,
        header: Headers
    ): Result<List<OwnedItem>>

    suspend fun fetchWithLoggedOut(): Result<List<OwnedItem>>

    suspend fun fetchWithLoggedIn(header: Headers): Result<List<OwnedItem>>

    suspend fun <T : DeleteOwnedItemsParams> deleteInAppAndOwnedItems(params: T):
            Result<DeleteOwnedItemsResponse>

    /**
     * Overrides inherit this default of false, so a caller that omits the argument gets
     * isFullRestore = false whichever implementation runs.
     */
    suspend fun restoreFromMarket(isFullRestore: Boolean = false): Result<IAPReceipts>

    fun clear()
}
