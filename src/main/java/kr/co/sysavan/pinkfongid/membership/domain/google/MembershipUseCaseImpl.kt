/*
 * Routes Google-market membership calls between a market repository and an owned-item repository,
 * and keeps no state of its own. Each public method branches on whether the user is logged in,
 * builds Headers from the access token where needed, and delegates. Owned-item reads for logged-in
 * users query the market unless it is already registered and the call is not forced. They fall
 * back to the owned-item repository when the market reports BILLING_UNAVAILABLE. Purchase and SKU
 * calls require Google-specific parameter subtypes, and clearCache empties both repositories.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository

internal class MembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
) : MembershipUseCase {

    override suspend fun fetchOwnedItems(accessToken: String?, isLoggedIn: Boolean, isForce: Boolean): Result<List<OwnedItem>> {
        return if (isLoggedIn) {
            fetchOwnedItemsWithLoggedIn(accessToken, isForce)
        } else {
            fetchOwnedItemsWithLoggedOut()
        }
    }

    private suspend fun fetchOwnedItemsWithLoggedIn(accessToken: String?, isForce: Boolean): Result<List<OwnedItem>> {
        val request = OwnedItemRequest(
            header = Headers(accessToken),
        )
        // If the market is registered and isForce is false, the market is skipped and the
        // owned-item repository is read directly. If isForce is true or the market is not
        // registered, fetchUnRegister queries the market first.
        return if (marketRepository.isRegister() && isForce.not()) {
            ownedItemRepository.fetch(request = request)
        } else {
            fetchUnRegister(request)
        }
    }

    private suspend fun fetchOwnedItemsWithLoggedOut(): Result<List<OwnedItem>> {
        // A logged-out user with an rgToken is served by the owned-item repository, using empty
        // Headers plus the token. With no token, the market's logged-out fetch is the only source.
        val token = getRgToken()
        return if (token != null) {
            ownedItemRepository.fetch(
                request = OwnedItemRequest(
                    header = Headers(),
                    rgToken = token
                )
            )
        } else {
            marketRepository.fetchWithLoggedOut()
        }
    }

    override fun getOwnedItemsFromLocal(): List<OwnedItem>? {
        return ownedItemRepository.getFromLocal()
    }

    override suspend fun sync(accessToken: String?, isLoggedIn: Boolean): Result<List<OwnedItem>> {
        return if (isLoggedIn) {
            syncWithLoggedIn(accessToken)
        } else {
            syncWithLoggedOut()
        }
    }

    private suspend fun syncWithLoggedIn(accessToken: String?): Result<List<OwnedItem>> {
        val headers = Headers(accessToken)
        val marketResult = marketRepository.fetchWithLoggedIn(header = headers)
        // Unlike fetchOwnedItems, sync queries the market whether or not it is registered. Only a
        // BILLING_UNAVAILABLE error falls back to the owned-item repository with the same headers.
        // A success or any other error is returned unchanged.
        return if (marketResult.isNotLoggedInUserToGooglePlay()) {
            ownedItemRepository.fetch(
                request = OwnedItemRequest(
                    header = headers
                )
            )
        } else {
            marketResult
        }
    }

    private suspend fun syncWithLoggedOut(): Result<List<OwnedItem>> {
        // The logged-out sync never consults the owned-item repository, even when getRgToken would
        // return a token.
        return marketRepository.fetchWithLoggedOut()
    }

    private suspend fun fetchUnRegister(request: OwnedItemRequest): Result<List<OwnedItem>> {
        // The market call reuses the request's own header, so the fallback fetch sends the same
        // Headers the market saw.
        val result = marketRepository.fetchWithLoggedIn(header = request.header)
        return if (result.isNotLoggedInUserToGooglePlay()) {
            ownedItemRepository.fetch(request = request)
        } else {
            result
        }
    }

    // Billing unavailable means the market can't be queried; callers fall back to the owned-item repository.
    private fun Result<List<OwnedItem>>.isNotLoggedInUserToGooglePlay(): Boolean {
        // A success, or an error with any other State, yields false, so that result is passed
        // through instead of falling back.
        return this is Result.Error && this.error == State.BILLING_UNAVAILABLE
    }

    override suspend fun <T: PurchaseParams> purchaseSubs(
        accessToken: String?,
        isLoggedIn: Boolean,
        params: T
    ): Result<List<OwnedItem>> {
        // If params is not PurchaseParams.Google.Subs, require throws IllegalArgumentException
        // before any repository call. Passing the check smart-casts params so it can go to the
        // Subs-typed helpers.
        require(params is PurchaseParams.Google.Subs)
        return if (isLoggedIn) {
            purchaseSubsWithLoggedIn(accessToken, params)
        } else {
            purchaseSubsWithLoggedOut(params)
        }
    }

    private suspend fun purchaseSubsWithLoggedIn(
        accessToken: String?,
        params: PurchaseParams.Google.Subs
    ): Result<List<OwnedItem>> {
        return marketRepository.purchaseSubsWithLoggedIn(
            params = params,
            header = Headers(accessToken)
        )
    }

    private suspend fun purchaseSubsWithLoggedOut(
        params: PurchaseParams.Google.Subs
    ): Result<List<OwnedItem>> {
        return marketRepository.purchaseSubsWithLoggedOut(
            params = params
        )
    }

    override suspend fun <T : PurchaseParams> purchaseInApp(
        accessToken: String?,
        isLoggedIn: Boolean,
        params: T
    ): Result<List<OwnedItem>> {
        // The same guard applies for GoogleInApp, although the private helpers below accept any
        // PurchaseParams.
        require(params is PurchaseParams.Google.GoogleInApp)
        return if (isLoggedIn) {
            purchaseInAppWithLoggedIn(accessToken, params)
        } else {
            purchaseInAppWithLoggedOut(params)
        }
    }

    private suspend fun purchaseInAppWithLoggedIn(
        accessToken: String?,
        params: PurchaseParams
    ): Result<List<OwnedItem>> {
        return marketRepository.purchaseInAppWithLoggedIn(
            params = params,
            header = Headers(accessToken)
        )
    }

    private suspend fun purchaseInAppWithLoggedOut(
        params: PurchaseParams
    ): Result<List<OwnedItem>> {
        return marketRepository.purchaseInAppWithLoggedOut(
            params = params,
        )
    }

    override suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>> {
        // A non-Google request throws IllegalArgumentException here; only SkuDetailRequest.Google
        // reaches the market repository.
        require(request is SkuDetailRequest.Google)
        return marketRepository.getSkuDetails(request)
    }

    override suspend fun <T : RestoreParams> restoreFromMarket(params: T): Result<IAPReceipts> {
        // Params of any other subtype are not rejected here. The safe cast turns them into null,
        // and the elvis then passes false, meaning a non-full restore.
        return marketRepository.restoreFromMarket((params as? RestoreParams.Google)?.isFullRestore ?: false)
    }

    override suspend fun <T : DeleteOwnedItemsParams> deleteInAppAndOwnedItems(params: T): Result<DeleteOwnedItemsResponse> {
        // The params are handed to the market repository without a subtype check, unlike the
        // purchase methods.
        return marketRepository.deleteInAppAndOwnedItems(params)
    }

    override suspend fun isRegister(): Boolean = marketRepository.isRegister()

    override fun clearCache() {
        // Both caches are cleared, so the next fetchOwnedItems or getOwnedItemsFromLocal call does
        // not see stale items from either repository.
        marketRepository.clear()
        ownedItemRepository.clear()
    }

    /**
     * This token decides the logged-out branch in fetchOwnedItems: non-null goes to the owned-item
     * repository, null goes to the market.
     */
    override fun getRgToken(): String? =
        marketRepository.getRgToken()
}
