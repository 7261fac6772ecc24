/*
 * Runs Google Play purchases, product lookups, purchase restores and consumption through a
 * BillingClientLifecycle, and reports each outcome to the callback carried in the params object.
 * The public entry points launch coroutines on a main-thread scope, so they return at once and the
 * results arrive later. A purchase first fetches one SkuDetails through getSkuDetail, then builds
 * BillingFlowParams and launches the billing flow. It then turns the response code into a State
 * and the purchases into IAPReceipts. Every path turns billing response codes into State values
 * through responseCodeAsState, and any code other than OK counts as a failure.
 */
package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GoogleBillingHelper(internal val lifecycle: BillingClientLifecycle) {

    /**
     * Uses the Main dispatcher, so the code after each suspend call, including every callback,
     * resumes on the UI thread where the Activity-based billing flow is launched.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    fun purchase(params: MarketPurchaseParams.Google) {
        // Only the Subs and NonConsume subtypes are handled; any other Google subtype throws
        // NotImplementedError synchronously, before any coroutine starts.
        when (params) {
            is MarketPurchaseParams.Google.Subs -> {
                purchaseSubs(params)
            }
            is MarketPurchaseParams.Google.NonConsume -> {
                purchaseNonConsume(params)
            }
            else -> {
                throw NotImplementedError()
            }
        }
    }

    private fun purchaseSubs(params: MarketPurchaseParams.Google.Subs) = scope.launch {
        val skuDetailResult = getSkuDetail(params.sku, params.type)
        // A failed SKU lookup is passed to the callback unchanged, and no billing flow is
        // launched.
        if (skuDetailResult is Result.Error) {
            params.callback?.invoke(skuDetailResult)
            return@launch
        }
        val skuDetail = (skuDetailResult as Result.Success).data
        val billingFlowParams = createBillingParamsForSubs(skuDetail, params.oldReceipt)
        val result = lifecycle.launchBillingFlow(params.activity, billingFlowParams)
        val responseCode = result.billingResult.responseCode
        val purchases = result.purchases
        val responseState = responseCodeAsState(responseCode)
        // An OK code becomes a success that carries the receipts tagged with the requested type;
        // any other code becomes an error with its State, for example USER_CANCELED gives
        // Result.error(State.USER_CANCEL).
        val flowResult = when (responseState) {
            State.OK ->
                if (isBillingResultFail(responseCode)) {
                    Result.error(responseCodeAsState(responseCode))
                } else Result.success(purchasesAsReceipts(purchases, params.type))
            else -> Result.error(responseState)
        }
        params.callback?.invoke(flowResult)
    }

    /**
     * Follows the same steps as purchaseSubs, but the flow params carry only the SkuDetails and no
     * old-subscription replacement.
     */
    private fun purchaseNonConsume(params: MarketPurchaseParams.Google.NonConsume) = scope.launch {
        val skuDetailResult = getSkuDetail(params.sku, params.type)
        if (skuDetailResult is Result.Error) {
            params.callback?.invoke(skuDetailResult)
            return@launch
        }
        val skuDetail = (skuDetailResult as Result.Success).data
        val billingFlowParams = createBillingParamsForInApp(skuDetail)
        val result = lifecycle.launchBillingFlow(params.activity, billingFlowParams)
        val responseCode = result.billingResult.responseCode
        val purchases = result.purchases
        val responseState = responseCodeAsState(responseCode)
        val flowResult = when (responseState) {
            State.OK ->
                if (isBillingResultFail(responseCode)) {
                    Result.error(responseCodeAsState(responseCode))
                } else Result.success(purchasesAsReceipts(purchases, params.type))
            else -> Result.error(responseState)
        }
        params.callback?.invoke(flowResult)
    }

    internal suspend fun getSkuDetail(sku: String, type: String): Result<SkuDetails> {
        val getSkuDetailsResult = getSkuDetails(listOf(sku), type)
        if (getSkuDetailsResult is Result.Error) {
            return getSkuDetailsResult
        }

        val skuDetails = (getSkuDetailsResult as Result.Success).data
        // Matches the exact sku string; if the query succeeded but the list lacks that SKU (for
        // example an empty list), the result is ITEM_UNAVAILABLE.
        return skuDetails.firstOrNull { sku == it.sku }
            ?.let { Result.success(it) } ?: Result.error(State.ITEM_UNAVAILABLE)
    }

    internal suspend fun getSkuDetails(skuList: List<String>, type: String): Result<List<SkuDetails>> {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(type)
            .build()
        val result = lifecycle.querySkuDetails(params)
        val responseCode = result.billingResult.responseCode
        // A non-OK response returns its mapped State before the list is looked at.
        if (isBillingResultFail(responseCode)) {
            return Result.error(responseCodeAsState(responseCode))
        }
        val skuDetailsList = result.skuDetailsList
        return when (skuDetailsList) {
            // A null list with an OK code is reported as DEVELOPER_ERROR, while an empty list
            // still counts as success.
            null -> Result.error(State.DEVELOPER_ERROR)
            else -> Result.success(skuDetailsList)
        }
    }

    fun getSkuDetailsAsync(params: SkuDetailParams.Google) {
        // Hands this helper and params to the closure on the main scope; the Job is discarded
        // here, unlike in fullQueryPurchaseHistory and consume.
        scope.launch(block = GoogleBillingHelperGetSkuDetailsAsyncClosure(this, params))
    }

    private fun createBillingParamsForInApp(skuDetail: SkuDetails): BillingFlowParams {
        return BillingFlowParams.newBuilder().run {
            setSkuDetails(skuDetail)
            build()
        }
    }

    private fun createBillingParamsForSubs(skuDetail: SkuDetails, oldReceipt: OldReceipt.Google?): BillingFlowParams {
        return BillingFlowParams.newBuilder().run {
            setSkuDetails(skuDetail)
            // With an old receipt, the new subscription replaces the one identified by that
            // receipt's sku and token, using immediate-with-time proration; without one it is a
            // plain new purchase.
            if (oldReceipt != null) {
                setOldSku(oldReceipt.sku, oldReceipt.token)
                setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
            }
            build()
        }
    }

    private fun purchasesAsReceipts(purchases: List<Purchase>?, type: String): IAPReceipts {
        // Null purchases give an empty receipt list, so a success can carry zero receipts.
        val receipts = purchases?.map { purchase ->
            IAPReceipt.Google(purchase.sku, purchase.purchaseToken, type, purchase.orderId, purchase.purchaseTime, purchase.developerPayload)
        } ?: emptyList()
        return IAPReceipts.Google(IAPReceiptData.Google(receipts))
    }

    fun cachedQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {
        // A null result is reported as BILLING_UNAVAILABLE; otherwise the map's keys are used
        // below as each receipt's type.
        val purchaseRecordMap = lifecycle.queryPurchasesAndAcknowledge()
        if (purchaseRecordMap == null) {
            params.callback?.invoke(Result.error(State.BILLING_UNAVAILABLE))
            return@launch
        }
        // If any entry failed, only the first failing entry's code is reported, and receipts from
        // the successful entries are dropped.
        val errorList = purchaseRecordMap.values.filter { isBillingResultFail(it.responseCode) }
        if (errorList.isNotEmpty()) {
            val billingResult = errorList.first().billingResult
            val responseCode = billingResult.responseCode
            params.callback?.invoke(Result.error(responseCodeAsState(responseCode)))
        } else {
            // Entries with a null purchasesList are skipped by mapNotNull, and the rest are
            // flattened into one list, so two types with 2 and 1 purchases give 3 receipts.
            val receipts = purchaseRecordMap.mapNotNull { entry ->
                entry.value.purchasesList?.map { p ->
                    IAPReceipt.Google(p.sku, p.purchaseToken, entry.key, p.orderId, p.purchaseTime, p.developerPayload)
                }
            }.flatten()
            params.callback?.invoke(Result.success(IAPReceipts.Google(IAPReceiptData.Google(receipts))))
        }
    }

    fun fullQueryPurchaseHistory(params: RestoreParams.Google): Job =
        scope.launch(block = GoogleBillingHelperFullQueryPurchaseHistoryClosure(this, params))

    fun consume(params: ConsumeParams.Google): Job =
        scope.launch(block = GoogleBillingHelperConsumeClosure(this, params))

    internal fun responseCodeAsState(responseCode: Int): State {
        // Codes not listed here, such as DEVELOPER_ERROR or BILLING_UNAVAILABLE, fall through to
        // STORE_FAILED.
        return when (responseCode) {
            BillingResponseCode.OK -> State.OK
            BillingResponseCode.USER_CANCELED -> State.USER_CANCEL
            BillingResponseCode.SERVICE_UNAVAILABLE -> State.SERVICE_UNAVAILABLE
            BillingResponseCode.SERVICE_DISCONNECTED -> State.SERVICE_DISCONNECTED
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> State.FEATURE_NOT_SUPPORTED
            BillingResponseCode.ITEM_ALREADY_OWNED -> State.ITEM_ALREADY_OWNED
            BillingResponseCode.ITEM_NOT_OWNED -> State.ITEM_NOT_OWNED
            BillingResponseCode.ITEM_UNAVAILABLE -> State.ITEM_UNAVAILABLE
            BillingResponseCode.ERROR -> State.ERROR
            else -> State.STORE_FAILED
        }
    }

    /**
     * Only BillingResponseCode.OK counts as success; every other code, USER_CANCELED included, is
     * treated as a failure.
     */
    internal fun isBillingResultFail(responseCode: Int) = (responseCode != BillingResponseCode.OK)

}
