/*
 * Stores a product page's banner, notices and pre-live flag in Pref as Gson JSON strings, and
 * leaves product-list decoding to subclasses that know the concrete element type. Each setter
 * writes JSON for a value and removes the key for null, so a getter returns null whether the entry
 * was never written or was removed.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref

internal abstract class BaseProductCacheImpl<T : Product>(private val pref: Pref) :
    ProductCache<T> {

    /**
     * Reuses Pref's Gson so subclasses decode products with the same configuration.
     */
    protected val gson: Gson = pref.gson

    override fun getBanner(): ImageUrl? = pref.getString(BANNER)?.let {
        gson.fromJson<ImageUrl>(it, TypeToken.getParameterized(ImageUrl::class.java).type)
    }

    override fun getNotices(): List<Notice>? = pref.getString(NOTICE)?.let {
        // The parameterized token keeps Notice as the element type; a bare List type would lose
        // it.
        gson.fromJson<List<Notice>>(
            it,
            TypeToken.getParameterized(List::class.java, Notice::class.java).type
        )
    }

    override fun isPreLiveMode(): Boolean = pref.getBoolean(PRE_LIVE_MODE)

    override fun setBanner(item: ImageUrl?) {
        if (item == null) {
            pref.remove(BANNER)
        } else {
            pref.setString(BANNER, gson.toJson(item))
        }
    }

    override fun setNotices(items: List<Notice>?) {
        if (items == null) {
            pref.remove(NOTICE)
        } else {
            pref.setString(NOTICE, gson.toJson(items))
        }
    }

    override fun setPreLiveMode(isPreLive: Boolean) {
        pref.setBoolean(PRE_LIVE_MODE, isPreLive)
    }

    /**
     * The pre-live flag is kept.
     */
    override fun clear() {
        pref.remove(BANNER)
        pref.remove(NOTICE)
        pref.remove(PRODUCT)
    }

    /**
     * True only if banner, products and notices are all absent.
     */
    override fun checkCacheNull(): Boolean =
        getBanner() == null && getProducts() == null && getNotices() == null

    companion object {
        const val PRODUCT = "product"
        const val BANNER = "banner"
        const val NOTICE = "notice"
        const val PRE_LIVE_MODE = "pre_live_mode"
    }
}
