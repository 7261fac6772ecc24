/*
 * Declares the membership and product operations an app calls, with Factory as the way to obtain
 * an instance from a Context. Methods that take onResult or onShouldRegist report back through
 * that callback. getOwnedItemsFromLocal and getRgToken return their value directly.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

interface MembershipHelper {

    fun isPreLiveMode(): Boolean

    fun setPreLiveMode(isPreLiveMode: Boolean)

    /**
     * GoogleHelperFactory is one implementation; it wires all dependencies and returns a
     * MembershipHelperImpl.
     */
    interface Factory {
        fun create(context: Context): MembershipHelper
    }

    fun getOwnedItems(params: OwnedItemParams)

    fun sync(params: SyncParams)

    fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit)

    fun cancelAll()

    fun deleteInAppAndOwnedItems(params: DeleteOwnedItemsParams)

    fun purchase(params: PurchaseParams)

    fun purchaseAndRefreshPage(params: PurchaseParams, onResult: (Result<ProductPage>) -> Unit)

    fun restoreFromMarket(params: RestoreParams)

    fun shouldRegistReceipt(onShouldRegist: (Boolean) -> Unit)

    ///////////////////////////////////////////
    // PRODUCT
    ///////////////////////////////////////////

    fun getPage(onResult: (Result<ProductPage>) -> Unit)

    fun getOwnedItemsFromLocal(): List<OwnedItem>

    fun getRgToken(): String?

    fun syncWithPage(onResult: (Result<ProductPage>) -> Unit)
}
