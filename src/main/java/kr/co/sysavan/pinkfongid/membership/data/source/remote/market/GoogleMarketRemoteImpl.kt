/*
 * Turns the callback-based MarketManager calls for the Google market into suspend functions that
 * return Result values. Each method builds a Google-specific params object with its Builder and
 * attaches a callback that logs the outcome and resumes the waiting coroutine. It then hands the
 * params to marketManager. Generic params and requests are first narrowed with require to their
 * Google subtypes, so another market's objects throw IllegalArgumentException before the market is
 * contacted. In-app purchases of the NonConsume kind go to a private method. No state is shared
 * apart from marketManager.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import androidx.annotation.WorkerThread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.util.Common.log

internal class GoogleMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {

    @WorkerThread
    override suspend fun restore(isFullRestore: Boolean): Result<IAPReceipts> {
        log("[Restore from market] start")
        // The caller stays suspended until the builder's callback fires. That callback must run
        // exactly once: a second resume throws IllegalStateException, and if it never runs the
        // caller waits forever.
        return suspendCoroutine {
            val params = RestoreParams.Google.Builder()
                .setFullRestore(isFullRestore)
                .setCallback { result ->
                    log("[Restore from market] result :${result}")
                    it.resume(result)
                }
                .build()
            // The callback is attached before the request starts, so a result delivered at once
            // during this call still resumes the continuation without suspending.
            marketManager.restoreInappPurchases(params)
        }
    }

    @WorkerThread
    override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
        // This check also smart-casts params, so activity, sku and oldReceipt can be read below.
        require(params is PurchaseParams.Google.Subs)
        log("[Purchase subs] start")
        return suspendCoroutine {
            val newParams = MarketPurchaseParams.Google.Subs.Builder(params.activity)
                .setCallback { result ->
                    log("[Purchase subs] result :${result}")
                    it.resume(result)
                }
                .setSku(params.sku)
                .setOldReceipt(params.oldReceipt)
                .build()
            marketManager.purchaseInapp(newParams)
        }
    }

    @WorkerThread
    override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
        // Only Google in-app params get past this check; the when then picks the purchase path by
        // concrete subtype.
        require(params is PurchaseParams.Google.GoogleInApp)
        return when (params) {
            is PurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> TODO()
        }
    }

    @WorkerThread
    private suspend fun purchaseNonConsume(params: PurchaseParams.Google.NonConsume): Result<IAPReceipts> {
        log("[Purchase nc-item] start")
        return suspendCoroutine {
            val newParams = MarketPurchaseParams.Google.NonConsume.Builder(params.activity)
                .setCallback { result ->
                    log("[Purchase nc-item] result : $result")
                    it.resume(result)
                }.setSku(params.sku)
                .build()
            marketManager.purchaseInapp(newParams)
        }
    }

    @WorkerThread
    override suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>> {
        // Narrowing to SkuDetailRequest.Google lets skuList and type be copied into the builder.
        require(request is SkuDetailRequest.Google)
        log("[Load sku details] start")
        return suspendCoroutine {
            val params = SkuDetailParams.Google.Builder()
                .setCallback { result ->
                    log("[Load sku details] result : $result")
                    it.resume(result)
                }.setSkuList(request.skuList)
                .setType(request.type)
                .build()
            marketManager.getSkuDetails(params)
        }
    }

    @WorkerThread
    override suspend fun consume(sku: String): Result<ConsumeResult> {
        log("[Consume] $sku start")
        return suspendCoroutine {
            // The sku goes into the builder and is also captured by both log lines, so the start
            // and result entries for one item can be matched.
            val params = ConsumeParams.Google.Builder(sku)
                .setCallback { result ->
                    log("[Consume] $sku result : $result")
                    it.resume(result)
                }.build()
            marketManager.consume(params)
        }
    }
}
