/*
 * Wraps one owned-item deletion count; its dotted JSON key is matched literally.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeletedOwnedItemsCount(
    @SerializedName("appservice.OwnedItem")
    @Expose val deletedCount: Int
)
