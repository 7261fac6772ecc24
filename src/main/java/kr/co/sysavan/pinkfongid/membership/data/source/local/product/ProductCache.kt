/*
 * Contract for a local cache of one product page typed by Product subtype T. The banner, products
 * and notices are stored separately and can be read one at a time or as a whole page, alongside a
 * pre-live flag.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage

internal interface ProductCache<T : Product> {
    fun getBanner(): ImageUrl?
    fun getProducts(): List<T>?
    fun getPage(): ProductPage
    fun getNotices(): List<Notice>?
    fun isPreLiveMode(): Boolean

    fun setBanner(item: ImageUrl?)
    fun setProducts(items: List<T>?)
    /**
     * The shown implementations treat null as clear().
     */
    fun setPage(item: ProductPage?)
    fun setNotices(items: List<Notice>?)
    fun setPreLiveMode(isPreLive: Boolean)
    fun clear()
    fun checkCacheNull(): Boolean
}
