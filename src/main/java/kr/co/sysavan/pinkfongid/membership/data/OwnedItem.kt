package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 소유한 아이템.
 *
 * @property id 상품 vsku
 * @property kind nc-item, subs
 * @property included 묶음 상품일 경우 포함하고 있는 상품 목록
 * @property level 구독 상품 level
 * @property beginDate 구매 시작일
 * @property endDate 구매 종료일
 * @property status 0. 서비스 가능, 1. 결제 오류, 2. 해지 예약, 3. 환불, 4. 기타 해지, 99. 기타 오류
 * @property originMarket 결제 스토어
 * @property originIdentifier 결제 스토어의 번들 또는 패키지 식별자
 * @property originSku 결제 스토어의 상품 sku
 * @property ownerUid 소유자 uid
 * @property available 상품 사용 가능 여부
 */
data class OwnedItem(
        @SerializedName("vsku") val id: String,
        @SerializedName("kind") val kind: String,
        @SerializedName("included_vskus") val included: List<String>?,
        @SerializedName("subs_level") val level: Int?,
        @Expose @SerializedName("begin_date") val beginDate: Long?,
        @Expose @SerializedName("end_date") val endDate: Long?,
        @Expose @SerializedName("cancel_date") val cancelDate: Long?,
        @Expose @SerializedName("status") val status: Int?,
        @Expose @SerializedName("is_trial_period") val isTrialPeriod: Boolean?,
        @Expose @SerializedName("is_discount_period") val isDiscountPeriod: Boolean?,
        @SerializedName("origin_market") val originMarket: String,
        @Expose @SerializedName("origin_bundle_or_pkg") val originIdentifier: String?,
        @Expose @SerializedName("origin_inapp_id") val originSku: String?,
        @Expose @SerializedName("origin_purchase_token") val originPurchaseToken: String?,
        @Expose @SerializedName("owner_uid") val ownerUid: Long?,
        @Expose @SerializedName("available") val available: Boolean?
) {

    override fun equals(other: Any?): Boolean =
            other is OwnedItem && (id == other.id && originMarket == other.originMarket)

    override fun hashCode() =
            31 * id.hashCode() + 31 * originMarket.hashCode()

    val isSubscription get() =
            kind == Kind.Subs.value

    val isNcItem get() =
            kind == Kind.NcItem.value

    private fun isAvailable(): Boolean =
            status?.let { availableStatus.contains(it) } ?: false

    val isActive: Boolean get() {

        return if (!isAvailable()) {
            false
        } else {
            val currentTime = System.currentTimeMillis() / 1000
            endDate?.let {
                currentTime <= it
            } ?: false
        }
    }

    enum class Kind(val value: String) {
        NcItem("nc-item"),
        Subs("subs")
    }

    enum class OwnedItemStatus(val code: Int) {
        OK(0),
        PAYMENT_ERROR(1),
        CANCEL_READY(2),
        REFUND(3),
        ETC_CANCEL(4),
        ETC_ERROR(99)
    }

    companion object {
        private val availableStatus =
                listOf(
                        OwnedItemStatus.OK.code,
                        OwnedItemStatus.CANCEL_READY.code)
    }
}
