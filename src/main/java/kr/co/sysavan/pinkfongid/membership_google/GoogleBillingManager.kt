package kr.co.sysavan.pinkfongid.membership_google

import android.app.Application
import android.content.Context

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

    private val helper = GoogleBillingHelper(
        BillingClientLifecycle.getInstance(context.applicationContext as Application)
    )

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
