/*
 * Stand-in for Google Play Billing 3.0 (com.android.billingclient:billing and billing-ktx), which no
 * public registry serves. It holds only the members this project calls, and it answers as a Play
 * account that pays for nothing: the connection is made, sku details come from the catalog in
 * skus.json beside this file, every billing flow ends with USER_CANCELED and no purchase, and the
 * account owns just the purchases in PlayStore.purchases, which nothing in this stand-in adds.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

open class BillingClient internal constructor(protected val listener: PurchasesUpdatedListener) {

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Here enablePendingPurchases does nothing, and build accepts a builder on which it was
         * never called; the Billing 3.0 client's build throws IllegalArgumentException in that
         * case.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(requireNotNull(listener) { "setListener was not called" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Connects at once and calls onBillingSetupFinished with OK before returning, while the
        // Play client binds to the Play service and reports the setup result later. This stub
        // never calls onBillingServiceDisconnected.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    internal fun result(code: Int = BillingResponseCode.OK) =
        BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)

    fun isFeatureSupported(feature: String): BillingResult = result()

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val result = result()
        val owned = PlayStore.purchases.filter { PlayStore.typeOf(it.sku) == skuType }
        return Purchase.PurchasesResult(result, if (result.responseCode == BillingResponseCode.OK) owned else null)
    }

    /** The purchase screen opens; its user leaves it without paying, as Play then reports. */
    open fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = result()
        if (result.responseCode == BillingResponseCode.OK) {
            Handler(Looper.getMainLooper()).post {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return result
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class BillingFlowParams private constructor(val skuDetails: SkuDetails?, val oldSku: String?, val oldPurchaseToken: String?, val replaceSkusProrationMode: Int) {
    val sku: String? get() = skuDetails?.sku

    object ProrationMode {
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
    }

    class Builder {
        private var skuDetails: SkuDetails? = null
        private var oldSku: String? = null
        private var oldToken: String? = null
        private var mode = 0

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setOldSku(oldSku: String, purchaseToken: String) = apply { this.oldSku = oldSku; oldToken = purchaseToken }
        fun setReplaceSkusProrationMode(mode: Int) = apply { this.mode = mode }
        fun build() = BillingFlowParams(skuDetails, oldSku, oldToken, mode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = ""

        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
