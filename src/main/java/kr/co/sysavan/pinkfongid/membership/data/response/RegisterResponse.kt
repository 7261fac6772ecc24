/*
 * Holds the server's reply to a register call, which Gson fills from JSON through the snake_case
 * names given in each SerializedName annotation.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class RegisterResponse(
    @SerializedName("offline_expires_date")
    val offlineExpiresDate: Long,
    @SerializedName("owned_items_of_receipts")
    val ownedItemsOfReceipts: List<OwnedItem> = emptyList(),
    @SerializedName("owned_items")
    val ownedItems: List<OwnedItem> = emptyList(),
    @SerializedName("result")
    val result: Boolean,
    @SerializedName("retryable")
    val retryable: Boolean?,
    @SerializedName("error_msg")
    val errorMsg: String?,
    @SerializedName("rg_token")
    val rgToken: String?
)
