package kr.co.sysavan.pinkfongid.membership_google

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * The Google Play market, built by Market.init by reflection: it ties the billing client to the
 * process (on the main thread) and hands each market call to GoogleBillingHelper.
 */
class GoogleBillingManager(context: Context) : MarketManager {

    // A Unity game sets up from its own thread, but the lifecycle observer may only be added on
    // the main thread: build the client there and wait for it.
    private val helper = GoogleBillingHelper(onMainThread {
        BillingClientLifecycle.getInstance(context.applicationContext as Application)
    })

    private fun <T> onMainThread(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        return FutureTask(block).also { Handler(Looper.getMainLooper()).post(it) }.get()
    }

    override fun consume(consumeParams: ConsumeParams) {
        helper.consume(consumeParams as ConsumeParams.Google)
    }

    override fun getSkuDetails(skuDetailParams: SkuDetailParams) {
        helper.getSkuDetailsAsync(skuDetailParams as SkuDetailParams.Google)
    }

    override fun purchaseInapp(marketPurchaseParams: MarketPurchaseParams) {
        helper.purchase(marketPurchaseParams as MarketPurchaseParams.Google)
    }

    override fun restoreInappPurchases(restoreParams: RestoreParams) {
        val params = restoreParams as RestoreParams.Google
        if (params.isFullRestore) helper.fullQueryPurchaseHistory(params) else helper.cachedQueryPurchaseHistory(params)
    }
}
