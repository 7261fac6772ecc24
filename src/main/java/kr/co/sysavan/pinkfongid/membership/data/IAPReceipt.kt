/*
 * Models store purchase receipts for Google and Amazon behind a shared sku and token pair. The
 * SerializedName fields set the JSON keys that Gson writes. The Transient fields are left out of
 * serialization and are kept only locally.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.util.Date

sealed class IAPReceipt {
  abstract val sku: String
  abstract val token: String

  data class Google(
      @SerializedName("iap_id")
      override val sku: String,
      @SerializedName("token")
      override val token: String,
      @SerializedName("type")
      val skuType: String,

      @Transient
      val orderId: String?,
      @Transient
      val purchaseTime: Long?,
      @Transient
      val developerPayload: String?
  ) : IAPReceipt()

  data class Amazon(
      @SerializedName("product_id")
      override val sku: String,
      @SerializedName("receipt_id")
      override val token: String,

      @Transient
      val purchaseDate: Date
  ) : IAPReceipt()
}
