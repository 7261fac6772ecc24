/*
 * Carries a product SKU that defaults to empty, plus an optional old SKU and old purchase token
 * that stay null unless set.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InApp(
    @Expose @SerializedName("inapp_id") val sku: String = "",
    @Expose @SerializedName("old_inapp_id") val oldSku: String? = null,
    @Expose @SerializedName("old_purchase_token") val oldPurchaseToken: String? = null
) {
    /**
     * Maps the two product kinds to the type strings inapp and subs.
     */
    enum class GoogleType(val value: String) {
        InApp("inapp"),
        Subs("subs")
    }
}
