/*
 * A suspending block that fetches sku details for the market. The Play query runs on the IO
 * dispatcher through GoogleBillingHelperQuerySkuDetailsClosure. The answer is then turned into a
 * Result on the caller's dispatcher and handed to the callback in params.
 */
package kr.co.sysavan.pinkfongid.membership_google

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * Queries the sku details of the given skus and type, and reports them to the callback.
 */
internal class GoogleBillingHelperGetSkuDetailsAsyncClosure(
    private val helper: GoogleBillingHelper,
    private val params: SkuDetailParams.Google
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // withContext suspends until the query returns and then resumes on the caller's context,
        // so the code below does not run on IO.
        val skuDetailsResult = withContext(
            Dispatchers.IO,
            GoogleBillingHelperQuerySkuDetailsClosure(helper.lifecycle, params.skuList, params.type)
        )
        val responseCode = skuDetailsResult.billingResult.responseCode
        val skuDetailsList = skuDetailsResult.skuDetailsList
        // A failing response code wins and is mapped to the helper's state for that code, even
        // when a list came back. A success code with a null list becomes DEVELOPER_ERROR.
        val result = when {
            helper.isBillingResultFail(responseCode) -> Result.error(helper.responseCodeAsState(responseCode))
            skuDetailsList == null -> Result.error(State.DEVELOPER_ERROR)
            else -> Result.success(skuDetailsList.map {
                // Each Play SkuDetails is copied field by field into SkuDetail.Google, in the
                // order its constructor takes them. An empty list gives an empty success.
                SkuDetail.Google(
                    it.description, it.freeTrialPeriod, it.iconUrl, it.introductoryPrice,
                    it.introductoryPriceAmountMicros, it.introductoryPriceCycles, it.introductoryPricePeriod,
                    it.originalJson, it.originalPrice, it.originalPriceAmountMicros, it.price,
                    it.priceAmountMicros, it.priceCurrencyCode, it.sku, it.subscriptionPeriod, it.title, it.type
                )
            })
        }
        // With no callback set, the query still runs and its result is dropped.
        params.callback?.invoke(result)
    }
}
