/*
 * Declares local storage for two owned item lists, the rg token, a token hash compared by
 * isRegister, and an offline expiry date saved as a Long.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

interface MembershipCache {
    fun getOwnedItems(): List<OwnedItem>?
    fun saveOwnedItems(ownedItems: List<OwnedItem>?)

    val ownedItemsOfReceipts: List<OwnedItem>?
    fun saveOwnedItemsOfReceipts(ownedItems: List<OwnedItem>?)

    fun getRgToken(): String?
    fun saveRgToken(rgToken: String?)

    fun saveTokenHash(tokenHash: String?)

    fun isRegister(tokenHash: String): Boolean

    fun saveOfflineExpiresDateForOwnedItem(offlineExpiresDate: Long)
}
