/*
 * Carries a nullable token and owner id for deleting owned items.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class DeleteOwnedItemsRequest {
    data class Google(
        var rgToken: String?,
        val ownerId: Long
    ) : DeleteOwnedItemsRequest()
}
