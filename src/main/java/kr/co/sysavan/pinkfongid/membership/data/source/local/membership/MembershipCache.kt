package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

interface MembershipCache {
    val ownedItems: List<OwnedItem>?
    fun saveOwnedItems(ownedItems: List<OwnedItem>?)

    val ownedItemsOfReceipts: List<OwnedItem>?
    fun saveOwnedItemsOfReceipts(ownedItems: List<OwnedItem>?)

    val rgToken: String?
    fun saveRgToken(rgToken: String?)

    fun saveTokenHash(tokenHash: String?)

    fun isRegister(tokenHash: String): Boolean

    fun saveOfflineExpiresDateForOwnedItem(offlineExpiresDate: Long)
}
