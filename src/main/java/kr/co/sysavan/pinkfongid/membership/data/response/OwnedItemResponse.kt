/*
 * Maps the owned-items reply: an offline expiry value and the list of owned items.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class OwnedItemResponse(
    @SerializedName("offline_expires_date")
    val offlineExpiresDate: Long,

    @SerializedName("owned_items")
    val ownedItems: List<OwnedItem> = emptyList()
)
