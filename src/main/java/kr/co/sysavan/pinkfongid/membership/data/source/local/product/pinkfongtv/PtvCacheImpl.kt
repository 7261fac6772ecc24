/*
 * Specializes the base cache for Product.Ptv by keeping products as JSON under PRODUCT. getPage
 * builds a Ptv page from the banner, products and notices, which are stored independently. setPage
 * rejects any other page type, clears all three parts on null, and otherwise overwrites each part,
 * removing any part that is null.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product.pinkfongtv

import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.BaseProductCacheImpl

internal class PtvCacheImpl(private val pref: Pref) : BaseProductCacheImpl<Product.Ptv>(pref) {

    override fun getProducts(): List<Product.Ptv>? =
        pref.getString(PRODUCT)?.let {
            // The element type Product.Ptv is passed to Gson through TypeToken so items decode to
            // the right class.
            gson.fromJson<List<Product.Ptv>>(
                it,
                TypeToken.getParameterized(List::class.java, Product.Ptv::class.java).type
            )
        }

    override fun getPage(): ProductPage = ProductPage.Ptv(
        banner = getBanner(),
        products = getProducts(),
        notices = getNotices()
    )

    override fun setProducts(items: List<Product.Ptv>?) {
        if (items == null) {
            pref.remove(PRODUCT)
        } else {
            pref.setString(PRODUCT, gson.toJson(items))
        }
    }

    override fun setPage(item: ProductPage?) {
        // An Interactive page throws IllegalArgumentException before any write.
        require(item == null || item is ProductPage.Ptv)
        if (item == null) {
            clear()
        } else {
            val page = item as ProductPage.Ptv
            setBanner(page.banner)
            setNotices(page.notices)
            setProducts(page.products)
        }
    }
}
