/*
 * Stand-in for Play Billing's purchase and sku records (see BillingClient.kt), read from their JSON,
 * and PlayStore, the Play side they come from: this app's catalog and the account's purchases.
 */
package com.android.billingclient.api

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val purchaseToken: String = json.getString("purchaseToken")
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val purchaseTime: Long = json.optLong("purchaseTime")
    val developerPayload: String? = json.optString("developerPayload").ifEmpty { null }
    /**
     * The raw JSON value is returned here, whereas the library maps a stored 4 to PENDING and any
     * other value to PURCHASED.
     */
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)
    /**
     * Settable here so acknowledgePurchase can mark the held object; the library's Purchase never
     * changes after it is parsed.
     */
    var isAcknowledged: Boolean = json.optBoolean("acknowledged")
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int get() = billingResult.responseCode
    }
}

class PurchaseHistoryRecord(val sku: String, val purchaseToken: String, val purchaseTime: Long, val developerPayload: String?)

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    private fun text(key: String): String? = json.optString(key).ifEmpty { null }

    val sku: String = json.getString("productId")
    val type: String = json.getString("type")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val price: String = json.getString("price")
    val priceAmountMicros: Long = json.getLong("price_amount_micros")
    val priceCurrencyCode: String = json.getString("price_currency_code")
    val originalPrice: String = text("original_price") ?: price
    val originalPriceAmountMicros: Long = json.optLong("original_price_micros", priceAmountMicros)
    val subscriptionPeriod: String? = text("subscriptionPeriod")
    val freeTrialPeriod: String? = text("freeTrialPeriod")
    val introductoryPrice: String? = text("introductoryPrice")
    val introductoryPriceAmountMicros: Long = json.optLong("introductoryPriceAmountMicros")
    val introductoryPricePeriod: String? = text("introductoryPricePeriod")
    val introductoryPriceCycles: Int = json.optInt("introductoryPriceCycles")
    val iconUrl: String? = text("iconUrl")
}

/** What Play holds: the app's sku catalog (skus.json) and the purchases the device's account owns. */
object PlayStore {
    val catalog: List<SkuDetails> by lazy {
        val text = PlayStore::class.java.getResourceAsStream("skus.json")!!.bufferedReader().use { it.readText() }
        JSONArray(text).let { array -> List(array.length()) { SkuDetails(array.getJSONObject(it).toString()) } }
    }

    val purchases: MutableList<Purchase> = CopyOnWriteArrayList()

    fun typeOf(sku: String): String? = catalog.firstOrNull { it.sku == sku }?.type

    internal fun owned(token: String): Purchase? = purchases.firstOrNull { it.purchaseToken == token }
}
