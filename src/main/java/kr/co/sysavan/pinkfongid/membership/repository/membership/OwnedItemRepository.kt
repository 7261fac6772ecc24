/*
 * Declares owned-item access: fetch yields item lists, getFromRemote the full remote response,
 * getFromLocal a nullable cached list without suspending, and clear a reset.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse

interface OwnedItemRepository {

    suspend fun fetch(request: OwnedItemRequest): Result<List<OwnedItem>>

    suspend fun getFromRemote(request: OwnedItemRequest): Result<OwnedItemResponse>

    fun getFromLocal(): List<OwnedItem>?

    fun clear()
}
