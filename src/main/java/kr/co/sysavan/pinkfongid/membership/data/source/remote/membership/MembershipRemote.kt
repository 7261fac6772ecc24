/*
 * Abstracts the membership server behind three suspend calls for registering receipts, reading
 * owned items and deleting them, each returning a Result that wraps the matching response type.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.RegisterRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

interface MembershipRemote {
    suspend fun register(request: RegisterRequest): Result<RegisterResponse>
    /**
     * The request decides how the owner is identified; see the implementation for the rg token
     * versus header choice.
     */
    suspend fun getOwnedItems(request: OwnedItemRequest): Result<OwnedItemResponse>
    suspend fun deleteOwnedItems(request: DeleteOwnedItemsRequest): Result<DeleteOwnedItemsResponse>
}
