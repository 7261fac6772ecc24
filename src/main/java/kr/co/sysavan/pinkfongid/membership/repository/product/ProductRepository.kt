/*
 * Declares a product-page source with an optional forced refresh, plus a pre-live mode flag and a
 * cache reset.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

interface ProductRepository {

    suspend fun fetchPage(request: ProductRequest, isForce: Boolean): Result<ProductPage>

    fun setPreLiveMode(isPreLiveMode: Boolean)

    fun isPreLiveMode(): Boolean

    fun clearCache()
}
