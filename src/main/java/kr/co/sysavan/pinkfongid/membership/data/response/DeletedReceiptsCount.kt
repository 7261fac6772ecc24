/*
 * Wraps one receipt deletion count; the dotted key is a single literal JSON name.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeletedReceiptsCount(
    @SerializedName("iapreceipt.GooglemarketReceipt")
    @Expose val deletedCount: Int
)
