/*
 * Operations a membership product page exposes: sync, login, refresh and purchase flows keyed by
 * the product type T. deleteInAppAndOwnedItems has an empty default, so implementers may leave it
 * out.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

interface MembershipPage<T : Product>
{
    var isPreLiveMode: Boolean

    val rgToken: String?

    fun refreshPage()

    fun sync(tryCount: Int)

    fun sync()

    fun loginAndPurchase(activity: Activity, product: T)

    fun refreshAndPurchase(activity: Activity, sku: String, isLoggedIn: Boolean)

    fun purchase(request: PurchaseRequest): Unit

    fun purchase(activity: Activity, product: T): Unit

    fun showKidsLockWhenPurchase(activity: Activity, product: T)

    fun deleteInAppAndOwnedItems(sku: String, ownerId: Long) {}
}
