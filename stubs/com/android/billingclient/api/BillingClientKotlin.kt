/*
 * Stand-in for billing-ktx's suspending calls on BillingClient (see BillingClient.kt).
 */
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

data class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val result = result()
    /**
     * Answers from the local PlayStore catalog, not from Google Play.
     */
    val found = PlayStore.catalog.filter { it.type == params.skuType && it.sku in params.skusList }
    return SkuDetailsResult(result, if (result.responseCode == BillingResponseCode.OK) found else null)
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = PlayStore.owned(params.purchaseToken) ?: return result(BillingResponseCode.ITEM_NOT_OWNED)
    return result().also { if (it.responseCode == BillingResponseCode.OK) purchase.isAcknowledged = true }
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val purchase = PlayStore.owned(params.purchaseToken)
    val result = result(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK)
    if (result.responseCode == BillingResponseCode.OK) PlayStore.purchases.remove(purchase)
    return ConsumeResult(result, params.purchaseToken)
}

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult {
    val result = result()
    // Unlike Play's history, consumed purchases are absent here: records come from the purchases
    // still held.
    val records = queryPurchases(skuType).purchasesList?.map {
        PurchaseHistoryRecord(it.sku, it.purchaseToken, it.purchaseTime, it.developerPayload)
    }
    return PurchaseHistoryResult(result, if (result.responseCode == BillingResponseCode.OK) records else null)
}
