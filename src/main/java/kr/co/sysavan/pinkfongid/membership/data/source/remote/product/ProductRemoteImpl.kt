/*
 * Loads a product page by sending the request to the endpoint for its server. It then unwraps the
 * server-specific response into the common ProductPage. Tokens, pre-live status, app id, market
 * and language are passed straight from the request. Any exception from the call or the unwrapping
 * is logged and returned as an error Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import androidx.annotation.WorkerThread

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.util.Common

class ProductRemoteImpl(private val api: ProductApiService) :
    ProductRemote {
    @WorkerThread
    override suspend fun getPage(request: ProductRequest): Result<ProductPage> {
        Common.log("[Load page at ${request.server}] Pre-live : ${request.isPreLive}")
        return try {
            // Both branches yield a subtype of ProductPageResponse, which gives response that
            // common parent type.
            val response = when (request.server) {
                Config.Server.Pinkfongtv -> {
                    api.getProductsForPtv(
                        request.token.accessToken,
                        request.token.rgToken,
                        request.preLiveStatus,
                        request.applicationId,
                        request.market,
                        request.lang
                    )
                }
                Config.Server.Interactive -> {
                    api.getProductsForInteractive(
                        request.token.accessToken,
                        request.token.rgToken,
                        request.preLiveStatus,
                        request.applicationId,
                        request.market,
                        request.lang
                    )
                }
            }
            Common.log("[Load page at ${request.server}] Response :\n${response}")
            // Exhaustive over the two subtypes, and each exposes its own productPage field.
            val data = when (response) {
                is ProductPageResponse.Ptv -> response.productPage
                is ProductPageResponse.Interactive -> response.productPage
            }
            Result.success(data)
        } catch (e: Exception) {
            e.printStackTrace()
            Common.log("[Load page at ${request.server}] error. $e")
            // Callers get the failure as a value, so they must check the Result instead of
            // catching.
            Result.asError(e)
        }
    }
}
