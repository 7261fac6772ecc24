/*
 * Keeps membership data in Pref, storing owned item lists as Gson JSON and the other values as
 * plain strings or a Long. Both list readers first check the saved expiry date, and a missing or
 * past date clears that list and yields null. Because of this, saveOfflineExpiresDateForOwnedItem
 * must hold a future date before any saved items can be read back. The owned item reader also
 * drops inactive non-nc items and rewrites the stored list when it shrinks.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership.google

import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class MembershipCacheImpl(
    private val pref: Pref
) : MembershipCache {

    private val gson = pref.gson

    override fun getOwnedItems(): List<OwnedItem>?
        {
            // Checked before parsing, so an expired or never-set date deletes the stored list on
            // read.
            val isExpired = isExpiredOwnedItem()
            if (isExpired) {
                saveOwnedItems(null)
                return null
            }

            val ownedItemJson: String? = pref.getString(OWNED_ITEM)
            return if (ownedItemJson != null) {
                // Gson needs the parameterized List<OwnedItem> type, because a raw List class
                // would not produce OwnedItem elements.
                val type =
                    TypeToken.getParameterized(List::class.java, OwnedItem::class.java).type
                val ownedItems = gson.fromJson<List<OwnedItem>>(ownedItemJson, type)
                Common.log("[Local owned item] $ownedItems")

                // Filter inactive items unless it's nc item
                val activeItem = ownedItems.filter {
                    it.isActive || it.isNcItem
                }

                // Persists the filtered list only when something was dropped. For example, 3
                // stored items with one inactive non-nc item saves the 2 that remain.
                if (ownedItems.size != activeItem.size) {
                    saveOwnedItems(activeItem)
                }

                activeItem
            } else {
                Common.log("[Local owned item] is null")
                null
            }
        }

    override fun saveOwnedItems(ownedItems: List<OwnedItem>?) {
        // Null removes the key instead of storing JSON, so the next read returns null.
        if (ownedItems == null) pref.remove(OWNED_ITEM) else pref.setString(OWNED_ITEM, gson.toJson(ownedItems))
    }

    override val ownedItemsOfReceipts: List<OwnedItem>?
        get() {
            val isExpired = isExpiredOwnedItem()
            if (isExpired) {
                // Same expiry rule as getOwnedItems, but the receipt list is returned without
                // filtering.
                saveOwnedItemsOfReceipts(null)
                return null
            }
            val ownedItemJson = pref.getString(OWNED_ITEM_OF_RECEIPTS)
            return if (ownedItemJson != null) {
                val type =
                    TypeToken.getParameterized(List::class.java, OwnedItem::class.java).type
                val items = gson.fromJson<List<OwnedItem>?>(ownedItemJson, type)
                Common.log("[Local owned item of receipts] $items")
                items
            } else {
                Common.log("[Local owned item of receipts] is null")
                null
            }
        }

    override fun saveOwnedItemsOfReceipts(ownedItems: List<OwnedItem>?) {
        if (ownedItems == null) pref.remove(OWNED_ITEM_OF_RECEIPTS) else pref.setString(OWNED_ITEM_OF_RECEIPTS, gson.toJson(ownedItems))
    }

    override fun getRgToken(): String?
        {
            return pref.getString(RG_TOKEN)
        }

    override fun saveRgToken(rgToken: String?) {
        if (rgToken == null) pref.remove(RG_TOKEN) else pref.setString(RG_TOKEN, rgToken)
    }

    override fun saveTokenHash(tokenHash: String?) {
        if (tokenHash == null) pref.remove(TOKEN_HASH) else pref.setString(TOKEN_HASH, tokenHash)
    }

    /**
     * True only when a hash is stored and equals the argument. With nothing stored, it returns
     * false.
     */
    override fun isRegister(tokenHash: String): Boolean {
        return pref.getString(TOKEN_HASH)?.let {
            tokenHash == it
        } ?: false
    }

    override fun saveOfflineExpiresDateForOwnedItem(offlineExpiresDate: Long) {
        // Meant to be in epoch seconds, since isExpiredOwnedItem compares it with
        // currentTimeMillis divided by 1000.
        pref.setLong(OFFLINE_EXPIRES_DATE, offlineExpiresDate)
    }

    private fun isExpiredOwnedItem(): Boolean {
        val offlineDate = pref.getLong(OFFLINE_EXPIRES_DATE)
        // -1 is Pref's missing-value default, so an unset date counts as expired.
        return if (offlineDate == -1L) {
            Common.log("[Is expired owned] null")
            true
        } else {
            val currentTime = System.currentTimeMillis() / 1000
            // Expired only when the date is strictly before now. For example, a date of 1000 with
            // a current time of 1001 is expired, while a date equal to now is not.
            val isExpiredOwnedItem = offlineDate < currentTime
            Common.log("[Is expired owned] owned item is expired? $isExpiredOwnedItem")
            isExpiredOwnedItem
        }
    }

    companion object {
        private const val OWNED_ITEM = "owned_item"
        private const val OWNED_ITEM_OF_RECEIPTS = "owned_item_of_receipts"
        private const val OFFLINE_EXPIRES_DATE = "offline_expires_date"
        private const val RG_TOKEN = "rg_token"
        private const val TOKEN_HASH = "token_hash"
    }
}
