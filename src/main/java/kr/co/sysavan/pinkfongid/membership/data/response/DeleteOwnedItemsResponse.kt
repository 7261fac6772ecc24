/*
 * Parses a deletion result holding two nested count objects, one for receipts and one for owned
 * items.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeleteOwnedItemsResponse(
    @SerializedName("deleted_receipts_count")
    @Expose val deletedReceiptsCount: DeletedReceiptsCount,

    @SerializedName("deleted_owneditem_count")
    @Expose val deletedOwnedItemCount: DeletedOwnedItemsCount
)
