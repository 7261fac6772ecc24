/*
 * Declares four store operations, each taking its own parameter object and returning Unit, so no
 * result comes back from the call itself.
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

interface MarketManager {
    fun consume(consumeParams: ConsumeParams)
    fun getSkuDetails(skuDetailParams : SkuDetailParams)
    fun purchaseInapp(marketPurchaseParams: MarketPurchaseParams)
    fun restoreInappPurchases(restoreParams: RestoreParams)
}
