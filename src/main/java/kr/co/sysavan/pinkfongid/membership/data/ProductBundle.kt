/*
 * Pairs a Ptv or Interactive product with the user's login state and decides which price details
 * to show. Each subtype derives its badge, original-price and discount-rate visibility flags from
 * the product's subscription and sale state. checkDiscountRate combines the discount flag with a
 * rate computed from the Google sale and original prices.
 */
package kr.co.sysavan.pinkfongid.membership.data

import kr.co.sysavan.pinkfongid.membership.ui.DrawableProduct

sealed class ProductBundle : DrawableProduct {

    abstract val product: Product
    abstract val isLoggedIn: Boolean

    /**
     * Returns null when the rate is hidden or falls outside 1..100, so zero and negative rates
     * (for example a sale price above the original) never reach the caller.
     */
    fun checkDiscountRate(): Int? {
        if (isDiscountRateInvisible) return null
        return discountRate?.takeIf { it in 1..100 }
    }

    private val discountRate: Int?
        get() {
            if (product.saleDetail == null) return null
            if (product.originalDetail == null) return null

            // Only Google details give a rate; any other detail type, or a mix of types, yields
            // null.
            if (product.saleDetail is SkuDetail.Google) {
                val price = (product.saleDetail as SkuDetail.Google).priceAmountMicros
                if (product.originalDetail is SkuDetail.Google) {
                    val originalPrice = (product.originalDetail as SkuDetail.Google).priceAmountMicros
                    // The result is truncated toward zero: an original of 10,000,000 micros and a
                    // sale of 7,490,000 give 2,510,000 / 10,000,000 * 100 = 25.1, returned as 25.
                    return ((originalPrice - price).toFloat() / originalPrice * 100).toInt()
                }
                return null
            }
            return null
        }

    data class Ptv(
            override val product: Product.Ptv,
            override val isLoggedIn: Boolean
    ) : ProductBundle() {

        override val isBadgeInvisible: Boolean get() = product.run {
            isSubscribed || isReadyForDownUpGrade || isSubscribedFromOtherStores || isScheduledSale || isReadyForDownUpGradeFromOtherStore
        }

        /**
         * Unlike the discount flag, this one also hides the original price for an unsupported
         * country, so a rate can still show without it.
         */
        override val isOriginalPriceInvisible: Boolean
            get() = product.run {
                isScheduledSale || isSubscribedFromOtherStores || isReadyForDownUpGradeFromOtherStore || isNotSupportedCountry
            }

        override val isDiscountRateInvisible: Boolean
            get() = product.run {
                isScheduledSale || isSubscribedFromOtherStores || isReadyForDownUpGradeFromOtherStore
            }
    }

    /**
     * Keeps the same flag rules as Ptv and differs only in the product type it holds.
     */
    data class Interactive(
            override val product: Product.Interactive,
            override val isLoggedIn: Boolean
    ) : ProductBundle() {

        override val isBadgeInvisible: Boolean get() = product.run {
            isSubscribed || isReadyForDownUpGrade || isSubscribedFromOtherStores || isScheduledSale || isReadyForDownUpGradeFromOtherStore
        }

        override val isOriginalPriceInvisible: Boolean
            get() = product.run {
                isScheduledSale || isSubscribedFromOtherStores || isReadyForDownUpGradeFromOtherStore || isNotSupportedCountry
            }

        override val isDiscountRateInvisible: Boolean
            get() = product.run {
                isSubscribedFromOtherStores || isScheduledSale || isReadyForDownUpGradeFromOtherStore
            }
    }
}
