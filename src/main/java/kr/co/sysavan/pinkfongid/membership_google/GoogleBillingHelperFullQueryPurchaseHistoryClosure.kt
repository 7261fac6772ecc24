/*
 * Restores purchases by running the helper's full purchase history query on the IO dispatcher. The
 * query returns results keyed by purchase type. If any type's response code counts as a failure,
 * the whole restore fails. Otherwise the records of every type are flattened into one receipt list
 * wrapped in IAPReceipts.Google. Either outcome goes to the optional callback.
 */
package kr.co.sysavan.pinkfongid.membership_google

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams

/**
 * Restore, Query Purchase History
 */
internal class GoogleBillingHelperFullQueryPurchaseHistoryClosure(
    private val helper: GoogleBillingHelper,
    private val params: RestoreParams.Google
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val queryResult = withContext(Dispatchers.IO) {
            helper.lifecycle.fullQueryPurchaseHistory()
        }
        // One failing type fails the whole restore, even when other types returned records.
        val fails = queryResult.values.filter { helper.isBillingResultFail(it.billingResult.responseCode) }
        val result = if (fails.isEmpty()) {
            val receipts = queryResult
                .map { (type, result) ->
                    (result.purchaseHistoryRecordList ?: emptyList())
                        .map {
                            // The map key becomes each receipt's type and the fourth field is left
                            // null. A type whose record list is null adds no receipts.
                            IAPReceipt.Google(it.sku, it.purchaseToken, type, null, it.purchaseTime, it.developerPayload)
                        }
                }.flatten()
            Result.success(IAPReceipts.Google(IAPReceiptData.Google(receipts)))
        } else {
            // When several types fail, only the first in the map's iteration order sets the
            // reported state.
            Result.error(helper.responseCodeAsState(fails.first().billingResult.responseCode))
        }
        params.callback?.invoke(result)
    }
}
