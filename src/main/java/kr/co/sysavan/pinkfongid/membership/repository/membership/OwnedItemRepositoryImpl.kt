/*
 * Fetches a user's owned items from a remote source and keeps them in a cache as a fallback. On a
 * remote success it first stores the response's offline expiry date and then the item list. On a
 * remote error it returns the cached items marked SYNC_ERROR when the cache holds any, and
 * otherwise the error itself. getFromRemote bypasses the cache, while clear wipes the item,
 * receipt-item and expiry slots.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

class OwnedItemRepositoryImpl(
    private val membershipRemote: MembershipRemote,
    private val membershipCache: MembershipCache
) : OwnedItemRepository {

    @WorkerThread
    override suspend fun fetch(request: OwnedItemRequest): Result<List<OwnedItem>> {
        Common.log("[Fetch owned items] Request $request")
        // Routing through the helper means the offline expiry date is written before the items are
        // cached, and a remote error writes nothing.
        val result = getFromRemoteAndSaveOfflineExpiresDate(request)
        return when (result) {
            // On a remote error, fall back to cached items when there are any
            is Result.Error -> {
                // An empty cached list is non-null, so it still yields a success with SYNC_ERROR,
                // and only a null cache lets the original error through.
                getFromLocal()?.let {
                    Common.log("[Fetch owned items] Error! but load cache $it")
                    Result.success(it, State.SYNC_ERROR)
                } ?: result
            }
            is Result.Success -> {
                Common.log("[Fetch owned items] Save owned items in cache")
                membershipCache.saveOwnedItems(result.data)
                result
            }
        }
    }

    @WorkerThread
    override suspend fun getFromRemote(request: OwnedItemRequest): Result<OwnedItemResponse> =
            membershipRemote.getOwnedItems(request)

    @WorkerThread
    private suspend fun getFromRemoteAndSaveOfflineExpiresDate(request: OwnedItemRequest) =
            when (val result = getFromRemote(request)) {
                is Result.Error -> result
                is Result.Success -> {
                    membershipCache.saveOfflineExpiresDateForOwnedItem(
                        result.data.offlineExpiresDate
                    )
                    // Only the item list goes on from here, because the response's expiry date has
                    // already been saved above.
                    Result.success(result.data.ownedItems)
                }
            }

    @AnyThread
    override fun getFromLocal(): List<OwnedItem>? = membershipCache.getOwnedItems()

    @AnyThread
    override fun clear() {
        with(membershipCache) {
            saveOwnedItems(null)
            saveOwnedItemsOfReceipts(null)
            saveOfflineExpiresDateForOwnedItem(-1L)
        }
    }
}
