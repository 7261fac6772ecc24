/*
 * Binds the base cache to Product.Interactive by storing products as a JSON list under PRODUCT.
 * getPage builds the page from the three separately stored parts. setPage accepts only an
 * Interactive page or null. Null clears everything; otherwise each part is written, and a null
 * part removes its own key.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product.interactive

import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.BaseProductCacheImpl

internal class InteractiveCacheImpl(private val pref: Pref) :
    BaseProductCacheImpl<Product.Interactive>(pref) {

    override fun getProducts(): List<Product.Interactive>? =
        pref.getString(PRODUCT)?.let {
            // The parameterized type keeps Product.Interactive as the element type for Gson.
            gson.fromJson<List<Product.Interactive>>(
                it,
                TypeToken.getParameterized(List::class.java, Product.Interactive::class.java).type
            )
        }

    /**
     * Reads three keys on each call, with no single stored page.
     */
    override fun getPage(): ProductPage = ProductPage.Interactive(
        banner = getBanner(),
        products = getProducts(),
        notices = getNotices()
    )

    override fun setProducts(items: List<Product.Interactive>?) {
        if (items == null) {
            pref.remove(PRODUCT)
        } else {
            pref.setString(PRODUCT, gson.toJson(items))
        }
    }

    override fun setPage(item: ProductPage?) {
        // A Ptv page fails here with IllegalArgumentException before any key is touched.
        require(item == null || item is ProductPage.Interactive)
        if (item == null) {
            clear()
        } else {
            // The cast cannot fail after the require above.
            val page = item as ProductPage.Interactive
            setBanner(page.banner)
            setNotices(page.notices)
            setProducts(page.products)
        }
    }
}
