/*
 * Models the product records of the membership store and attaches store price details to them. The
 * two subclasses of the sealed Product, Ptv and Interactive, are filled from JSON by Gson and
 * share one set of abstract fields. Subscription-binding flags are derived from isSubscribed,
 * isBindingCurrentId and the raw type string, and purchaseStatus is matched against nested status
 * enums. The list extensions at the end fill the transient price fields with mergePrice and answer
 * list-wide questions. Those questions include whether any product binds a subscription to the
 * current or another id, and which product has a given SKU.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Only Ptv and Interactive extend this sealed class, so a when over a Product can cover both cases
 * without an else branch.
 */
sealed class Product {

    abstract val displayId: String
    abstract val productId: String
    /**
     * Holds the raw server string, which the shown code never compares against anything.
     */
    abstract val status: String
    abstract val title: String
    /**
     * Null when the JSON has no owned_item entry, because both subclasses default it to null.
     */
    abstract val ownedItem: OwnedItem?
    abstract val latestUpdate: Long
    /**
     * Kept as a nullable raw string rather than the Badge enum, so matching it means comparing
     * against Badge.value.
     */
    abstract val badge: String?
    abstract val thumbnail: ImageUrl?
    abstract val isPurchasable: Boolean
    /**
     * Every binding flag below is false whenever this is false, because each getter starts with
     * isSubscribed.
     */
    abstract val isSubscribed: Boolean
    /**
     * The SKU in inApp is what mergePrice matches to fill saleDetail, and what getProduct searches
     * by.
     */
    abstract val inApp: InApp?
    abstract val sequence: Int

    /**
     * mergePrice matches this SKU to fill originalDetail.
     */
    abstract val originalPriceInApp: InApp?

    abstract var originalDetail: SkuDetail?
    abstract var saleDetail: SkuDetail?
    abstract var purchaseStatus: String?
    abstract val isBindingCurrentId: Boolean
    /**
     * The three isBindingTotalSubs flags are computed in each subclass from isSubscribed,
     * isBindingCurrentId and whether type equals "total-subs".
     */
    abstract val isBindingTotalSubsByCurrentId: Boolean
    abstract val isBindingTotalSubsByOtherId: Boolean
    abstract val isBindingTotalSubsByAnyId: Boolean

    /**
     * The subclasses compare this raw string against their nested Type enums, and a value matching
     * no entry leaves every type-based flag false.
     */
    abstract val type: String

    data class Ptv(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("level") val level: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1L,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("seq") override val sequence: Int = -1,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_binding_by_current_pid")
        override val isBindingCurrentId: Boolean = false,
        @Transient override var originalDetail: SkuDetail? = null,
        @Transient override var saleDetail: SkuDetail? = null
    ) : Product() {

        // For example, type "subs" makes isPtvSubs true, "total-subs" makes isTotalSubs true, and
        // any other string makes both false.
        enum class Type(val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs")
        }

        // True for a subscribed total-subs product whatever id it is bound to, so it is the union
        // of the ByCurrentId and ByOtherId flags below.
        override val isBindingTotalSubsByAnyId: Boolean
            get() = isSubscribed and isTotalSubs
        val isBindingPtvSubsByAnyId: Boolean
            get() = isSubscribed and isPtvSubs
        // The ByOtherId and ByCurrentId pairs split on isBindingCurrentId. For example,
        // isSubscribed = true, isBindingCurrentId = false and type "total-subs" gives ByOtherId
        // true and ByCurrentId false.
        override val isBindingTotalSubsByOtherId: Boolean
            get() = isSubscribed and !isBindingCurrentId and isTotalSubs
        override val isBindingTotalSubsByCurrentId: Boolean
            get() = isSubscribed and isBindingCurrentId and isTotalSubs
        val isBindingPtvSubsByOtherId: Boolean
            get() = isSubscribed and !isBindingCurrentId and isPtvSubs
        val isBindingPtvSubsByCurrentId: Boolean
            get() = isSubscribed and isBindingCurrentId and isPtvSubs
        val isTotalSubs: Boolean get() = type == Type.TotalSubs.value
        val isPtvSubs: Boolean get() = type == Type.PtvSubs.value

        // Both status enums implement the member-less PurchaseStatus. The shown code uses only
        // their value strings, so the purchasable or unpurchasable grouping does not feed into
        // isPurchasable, which comes straight from the JSON.
        enum class PurchasableStatus(val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicate_subscribe"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase")
        }

        // Some strings repeat those of PurchasableStatus-like states in Interactive. Each enum is
        // read only within its own subclass, so equal values in the two subclasses do not clash.
        enum class UnPurchasableStatus(val value: String) : PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPidAndRequireLogin(
                "subscribed_total_subs_by_other_pid_and_require_login"
            ),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin(
                "subscribed_ptv_subs_by_other_pid_and_require_login"
            ),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed")
        }

        // Each status check is a plain string equality on purchaseStatus, so a null or unknown
        // purchaseStatus makes every one of them false.
        val isDifferentMarket: Boolean get() = purchaseStatus == PurchasableStatus.DifferentMarket.value
        val isScheduledSale: Boolean get() =
            purchaseStatus == UnPurchasableStatus.ScheduledSale.value

        val isReadyForDownUpGrade: Boolean get() =
            purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value

        val isSubscribedFromOtherStores: Boolean get() =
            purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value

        val isReadyForDownUpGradeFromOtherStore: Boolean get() =
            purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value

        val isMultiSubscribe: Boolean get() =
            purchaseStatus == PurchasableStatus.DuplicateSubscribe.value

        val isNotSupportedCountry: Boolean get() =
            purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value

        fun isRequireLoginWhenPurchaseSubs(): Boolean =
            purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value

        fun isSubscribedSubsTotalByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value

        fun isSubscribedTotalSubsByOtherPid(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value

        fun isSubscribedTotalSubsByCurrentPidButCanPurchase(): Boolean =
            purchaseStatus ==
                PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value

        fun isSubscribedPtvSubsByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value

        fun isSubscribedPtvSubsByOtherPid(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value

        fun isAlreadySubsSubscribed(): Boolean =
            purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.value

        // Does nothing unless MembershipManager.isTest() is true. Otherwise it shows a toast
        // naming the popup that matches purchaseStatus, falling back to "[???] 팝업".
        fun debugForPopup(context: Context) {
            if (!MembershipManager.isTest()) return
            context.toast(
                when {
                    // The ptv status strings are all distinct, so at most one branch can match and
                    // the branch order does not change the label. For example,
                    // "duplicate_subscribe" gives "[J] 팝업", and a null status gives "[???] 팝업".
                    isDifferentMarket or isMultiSubscribe -> "[J] 팝업"

                    isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업"

                    isScheduledSale -> "[L] 팝업"

                    isReadyForDownUpGrade -> "[H] 팝업"

                    isReadyForDownUpGradeFromOtherStore -> "[K] 팝업"

                    isSubscribedFromOtherStores -> "[G] 팝업"

                    isNotSupportedCountry -> "[A] 팝업"

                    isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z] 팝업"

                    isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업"

                    isSubscribedTotalSubsByCurrentPidButCanPurchase() -> "[D] 팝업"

                    isSubscribedPtvSubsByOtherPidAndRequireLogin() -> "[Z-3] 팝업"

                    isSubscribedPtvSubsByOtherPid() -> "[Z-2] 팝업"

                    isAlreadySubsSubscribed() -> "[E] 팝업"

                    else -> "[???] 팝업"
                }
            )
        }
    }

    /**
     * Marker type with no members that ties the four nested status enums together.
     */
    interface PurchaseStatus

    /**
     * Has the same JSON fields as Ptv except level. Its type string distinguishes "nc-item" from
     * "total-subs" and has no "subs" case.
     */
    data class Interactive(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1L,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("seq") override val sequence: Int = -1,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Expose @SerializedName("is_binding_by_current_pid")
        override val isBindingCurrentId: Boolean = false,
        @Transient override var originalDetail: SkuDetail? = null,
        @Transient override var saleDetail: SkuDetail? = null
    ) : Product() {

        // A type of "subs" or any other unlisted string leaves both isNcItem and isTotalSubs
        // false.
        enum class Type(val value: String) {
            NcItem("nc-item"),
            TotalSubs("total-subs")
        }

        // These three overrides follow the same rules as in Ptv, with the same isSubscribed,
        // isBindingCurrentId and type inputs.
        override val isBindingTotalSubsByAnyId: Boolean
            get() = isSubscribed and isTotalSubs
        override val isBindingTotalSubsByCurrentId: Boolean
            get() = isSubscribed and isBindingCurrentId and isTotalSubs
        override val isBindingTotalSubsByOtherId: Boolean
            get() = isSubscribed and !isBindingCurrentId and isTotalSubs
        // This flag and isBindingNcItemByOtherId split subscribed nc-item products by whether they
        // are bound to the current id.
        val isBindingNcItemByCurrentId: Boolean
            get() = isSubscribed and isBindingCurrentId and isNcItem
        val isBindingNcItemByOtherId: Boolean
            get() = isSubscribed and !isBindingCurrentId and isNcItem
        val isTotalSubs: Boolean get() = type == Type.TotalSubs.value
        val isNcItem: Boolean get() = type == Type.NcItem.value

        // Interactive adds several "but_can_purchase" and login-required states that the Ptv enum
        // lacks.
        enum class PurchasableStatus(val value: String) : PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicate_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase(
                "subscribed_total_subs_by_other_pid_but_can_purchase"
            ),
            PurchasedNcItemByOtherPidButCanPurchase(
                "purchased_nc_item_by_other_pid_but_can_purchase"
            ),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login")
        }

        // Adds AlreadyPurchased for nc-item purchases next to AlreadySubscribed.
        enum class UnPurchasableStatus(val value: String) : PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedTotalSubsByOtherPidAndRequireLogin(
                "subscribed_subs_total_by_other_pid_and_require_login"
            ),
            PurchasedNcItemByOtherPidAndRequireLogin(
                "purchased_nc_item_by_other_pid_and_require_login"
            ),
            AlreadySubscribed("already_subscribed"),
            AlreadyPurchased("already_purchased")
        }

        // As in Ptv, each check compares purchaseStatus with one enum value, and null matches
        // none.
        val isDifferentMarket: Boolean get() = purchaseStatus == PurchasableStatus.DifferentMarket.value
        val isScheduledSale: Boolean get() =
            purchaseStatus == UnPurchasableStatus.ScheduledSale.value

        val isReadyForDownUpGrade: Boolean get() =
            purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value

        val isSubscribedFromOtherStores: Boolean get() =
            purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value

        val isReadyForDownUpGradeFromOtherStore: Boolean get() =
            purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value

        val isMultiSubscribe: Boolean get() =
            purchaseStatus == PurchasableStatus.DuplicateSubscribe.value

        val isNotSupportedCountry: Boolean get() =
            purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value

        fun isSubscribedTotalSubsButCanPurchase(): Boolean =
            purchaseStatus ==
                PurchasableStatus.SubscribedTotalSubsButCanPurchase.value

        fun isSubscribedTotalSubsByOtherPidButCanPurchase(): Boolean =
            purchaseStatus ==
                PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value

        fun isRequireLoginWhenPurchaseSubs(): Boolean =
            purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value

        fun isSubscribedTotalSubsByOtherPid(): Boolean =
            purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value

        fun isSubscribedSubsTotalByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus ==
                UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value

        fun isPurchasedNcItemByOtherPidAndRequireLogin(): Boolean =
            purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value

        fun isUnSubscribedSubsRequireLogin(): Boolean =
            purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.value

        fun isPurchasedNcItemByOtherPidButCanPurchase(): Boolean =
            purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value

        fun isAlreadySubscribed(): Boolean =
            purchaseStatus == UnPurchasableStatus.AlreadySubscribed.value

        fun isAlreadyPurchased(): Boolean =
            purchaseStatus == UnPurchasableStatus.AlreadyPurchased.value

        // Works like the Ptv version but covers the interactive status set. "[D]" and "[W-1]" are
        // tied to interactive states, and "[Z-2]" here means an nc-item bought by another id.
        fun debugForPopup(context: Context) {
            if (!MembershipManager.isTest()) return
            context.toast(
                when {
                    // All interactive status strings are distinct, so at most one branch holds and
                    // only the labels, not their order, matter.
                    isDifferentMarket or isMultiSubscribe -> "[J] 팝업"

                    isSubscribedTotalSubsButCanPurchase() -> "[D] 팝업"

                    isSubscribedTotalSubsByOtherPidButCanPurchase() -> "[C-1] 팝업"

                    isPurchasedNcItemByOtherPidButCanPurchase() -> "[C-3] 팝업"

                    isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업"

                    isUnSubscribedSubsRequireLogin() -> "[W-2] 팝업"

                    isScheduledSale -> "[L] 팝업"

                    isReadyForDownUpGrade -> "[H] 팝업"

                    isSubscribedFromOtherStores -> "[G] 팝업"

                    isReadyForDownUpGradeFromOtherStore -> "[K] 팝업"

                    isNotSupportedCountry -> "[A] 팝업"

                    isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업"

                    isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z] 팝업"

                    isPurchasedNcItemByOtherPidAndRequireLogin() -> "[Z-2] 팝업"

                    isAlreadySubscribed() -> "[E] 팝업"

                    isAlreadyPurchased() -> "[X] 팝업"

                    else -> "[???] 팝업"
                }
            )
        }
    }

    enum class Badge(val value: String) {
        /**
         * 추천 상품
         */
        Recommend("recommend"),

        /**
         * 할인 상품
         */
        Sale("sale"),

        /**
         * 이벤트 상품
         */
        Event("event"),

        /**
         * 인기 상품
         */
        Popular("popular"),

        /**
         * 없음
         */
        None("none")
    }
}

/**
 * Mutates the products in place and returns nothing. It is a no-op when the receiver is null or
 * empty, or when items is empty.
 */
fun List<Product>?.mergePrice(items: List<SkuDetail>) {
    if (isNullOrEmpty()) return
    if (items.isEmpty()) return
    // Every product is checked against every detail, so the cost grows with products times
    // details.
    for (product in this) {
        for (detail in items) {
            // A slot is filled only while it is still null, so the first matching detail wins. For
            // example, with inApp.sku "a" and items [a1, a2] both of sku "a", saleDetail becomes
            // a1 and a2 is ignored for it.
            if (product.inApp?.sku == detail.sku && product.saleDetail == null) {
                product.saleDetail = detail
            } else if (product.originalPriceInApp?.sku == detail.sku && product.originalDetail == null) {
                product.originalDetail = detail
            }
        }
    }
}

/**
 * Like every has-check below, it returns false for a null or empty list and otherwise true as soon
 * as one product's flag is set.
 */
fun List<Product>?.hasTotalSubs(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingTotalSubsByAnyId }
/**
 * Because the flag is defined in both subclasses, a mixed list of Ptv and Interactive products can
 * be checked at once.
 */
fun List<Product>?.hasTotalSubsInOtherId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingTotalSubsByOtherId }
fun List<Product>?.hasTotalSubsInCurrentId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingTotalSubsByCurrentId }

/**
 * Declared on List<Product.Ptv> because the ptv-subs flags exist only on Ptv.
 */
fun List<Product.Ptv>?.hasPtvSubs(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingPtvSubsByAnyId }
fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingPtvSubsByOtherId }
/**
 * For example, a list with one Ptv that is subscribed, not bound to the current id and typed
 * "subs" returns true through the first clause, and a "total-subs" one returns true through the
 * second.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean =
    if (isNullOrEmpty()) false
    else any { it.isBindingPtvSubsByOtherId || it.isBindingTotalSubsByOtherId }

fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingPtvSubsByCurrentId }

/**
 * Declared on List<Product.Interactive> because isBindingNcItemByOtherId exists only there.
 */
fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingNcItemByOtherId }

/**
 * The generic T lets a List<Product.Ptv> return a Ptv without a cast. It returns null for a null
 * or empty list, or when no product matches.
 */
fun <T : Product> List<T>?.getProduct(sku: String): T? {
    if (isNullOrEmpty()) return null
    // find returns the first match in list order. A product whose inApp is null yields a null SKU,
    // so it cannot match the non-null sku argument.
    return this.find { it.inApp?.sku == sku }
}
