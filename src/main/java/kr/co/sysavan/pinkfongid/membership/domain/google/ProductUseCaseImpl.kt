/*
 * Loads a product page from the product repository and, when that load succeeds, fills in prices
 * by asking the market repository for Google sku details and merging them into the page's
 * products. Ptv pages are priced with one query of the subscription type, while interactive pages
 * are queried once per Google product type. Pre-live mode and cache clearing go straight to the
 * product repository.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository

internal class ProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val marketRepository: MarketRepository
) : ProductUseCase {

    override suspend fun getPage(request: ProductRequest): Result<ProductPage> {
        val result = productRepository.fetchPage(request, true)
        if (result is Result.Success) {
            // mergePrice returns nothing, so prices reach the caller only through changes to the
            // products inside result.data; a failed fetch is returned untouched.
            mergePrice(result.data)
        }
        return result
    }

    suspend fun mergePrice(page: ProductPage) {
        when (page) {
            is ProductPage.Ptv -> {
                mergePriceForPtv(page.products)
            }
            is ProductPage.Interactive -> {
                mergePriceForInteractive(page.products)
            }
        }
    }

    suspend fun mergePriceForPtv(products: List<Product.Ptv>?) {
        // A null product list means there is nothing to price, so no market call is made.
        products ?: return

        val apps = products.mapNotNull { it.inApp?.sku }
        val originalApps = products.mapNotNull { it.originalPriceInApp?.sku }
        // A product with both an inApp and an originalPriceInApp sku adds two entries, so two such
        // products give a four-sku request.
        getSkuDetailsAndMergePriceToProduct(products, apps + originalApps, InApp.GoogleType.Subs.value)
    }

    suspend fun mergePriceForInteractive(products: List<Product.Interactive>?) {
        products ?: return

        val apps = products.mapNotNull { it.inApp?.sku }
        val originalApps = products.mapNotNull { it.originalPriceInApp?.sku }
        val skus = apps + originalApps

        // Query sku details once for every Google product type
        for (type in InApp.GoogleType.values()) {
            // Each iteration sends the full sku list, so one market request is made per GoogleType
            // value.
            getSkuDetailsAndMergePriceToProduct(products, skus, type.value)
        }
    }

    suspend fun getSkuDetailsAndMergePriceToProduct(products: List<Product>, skus: List<String>, type: String) {
        val request = SkuDetailRequest.Google(skuList = skus, type = type)
        val result = marketRepository.getSkuDetails(request)
        // A failed lookup is ignored, so products stay unpriced while getPage still returns the
        // successful page.
        if (result is Result.Success) {
            products.mergePrice(result.data)
        }
    }

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productRepository.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode(): Boolean {
        return productRepository.isPreLiveMode()
    }

    override fun clearCache() {
        productRepository.clearCache()
    }
}
