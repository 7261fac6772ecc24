/*
 * Implements the membership remote for the Google market by forwarding each request to the
 * Retrofit service. It fills in the market name from Market.current and the package from
 * MembershipManager.applicationId at call time. Each public call wraps a successful response in
 * Result.success and turns any Exception from the network call into Result.asError. The require
 * checks run before the try, so a request of the wrong type throws IllegalArgumentException
 * instead of yielding an error Result. Owned-item lookup chooses one of two endpoints depending on
 * whether the request carries an rg token.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import androidx.annotation.WorkerThread

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.RegisterRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.util.Common.log

class MembershipRemoteImpl(private val apiService: MembershipApiService) : MembershipRemote {

    @WorkerThread
    override suspend fun register(request: RegisterRequest): Result<RegisterResponse> {
        // Only Google receipt bodies are accepted; anything else fails here, outside the try.
        require(request.body is IAPReceipts.Google)

        log("[Receipts register] $request")

        return try {
            // Market.current and MembershipManager.applicationId are read from shared state on
            // every call, so both must be set before any request is made.
            val response = apiService.registerIAPReceipts(request.header.headerMap,
                Market.current.marketName,
                MembershipManager.applicationId,
                request.body)
            log("[Receipts register] Success!\n $response")

            Result.success(response)
        } catch (e: Exception) {
            log("[Receipts register] error! ${e.printStackTrace()}")
            Result.asError(e)
        }
    }

    //rgToken이 있다면 rgToken을 사용하고 그게 아니라면 access token을 사용한다.
    @WorkerThread
    override suspend fun getOwnedItems(request: OwnedItemRequest): Result<OwnedItemResponse> {
        return try {
            // The non-null assertion in getOwnedItemsWithRgToken depends on this branch sending it
            // only requests whose rgToken is non-null.
            val response =
                if (request.rgToken == null) getOwnedItemsWithAccessToken(request) else getOwnedItemsWithRgToken(request)

            log("[Load owned items] Success! $response")

            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            log("[Load owned items] error! ${e.printStackTrace()}")
            Result.asError(e)
        }
    }

    //rgToken이 없는 요청을 위한 것
    @WorkerThread
    private suspend fun getOwnedItemsWithAccessToken(request: OwnedItemRequest): OwnedItemResponse {
        // show_all is left at its default of false, and the owner is identified only by the
        // request's header map.
        log("[Load owned items] with access token $request")
        return apiService.getOwnedIAPItems(request.header.headerMap,
                Market.current.marketName, MembershipManager.applicationId)
    }

    //rgToken을 사용하는 order들을 위한 것
    @WorkerThread
    private suspend fun getOwnedItemsWithRgToken(request: OwnedItemRequest): OwnedItemResponse {
        log("[Load owned items] with rg token $request")
        // rgToken is read again and asserted non-null; a null here would throw
        // NullPointerException, which the caller's try turns into an error Result.
        return apiService.getOwnedIAPItems(Market.current.marketName, MembershipManager.applicationId, request.rgToken!!)
    }

    //현재는 rgToken 기반 deleting만 존재함
    @WorkerThread
    override suspend fun deleteOwnedItems(request: DeleteOwnedItemsRequest): Result<DeleteOwnedItemsResponse> {
        // Only the Google request type is accepted; the check also lets the following lines read
        // ownerId and rgToken.
        require(request is DeleteOwnedItemsRequest.Google)

        log("[Delete owned items] with rg token $request")

        return try {
            // Zero means no owner id: ownerId 0 becomes null, so owner_uid is left off the query,
            // while ownerId 42 is sent as owner_uid=42.
            val ownerUid: Long? = if (request.ownerId == 0L) null else request.ownerId
            // A null rgToken is likewise dropped from the query, so the server receives only the
            // identifiers that are present.
            val response = apiService.deleteOwnedItems(Market.current.marketName, request.rgToken, ownerUid)
            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.asError(e)
        }
    }
}
