/*
 * Contract for loading one product page for a request, reporting the outcome as a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

interface ProductRemote {
    suspend fun getPage(request: ProductRequest): Result<ProductPage>
}
