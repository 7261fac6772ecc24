/*
 * Wraps store receipts in a JSON body shaped for each store. The Amazon variant also sends a
 * user_id key next to its receipts.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

sealed class IAPReceiptData {

  abstract val receipts: List<IAPReceipt>

  data class Google(
      @SerializedName("receipts")
      override val receipts: List<IAPReceipt.Google>
  ) : IAPReceiptData()

  data class Amazon(
      @SerializedName("user_id")
      val userId: String,
      @SerializedName("receipts")
      override val receipts: List<IAPReceipt.Amazon>
  ) : IAPReceiptData()
}
