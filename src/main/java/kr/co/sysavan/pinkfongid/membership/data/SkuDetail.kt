/*
 * Models a store product as a sealed hierarchy in which each subtype must supply a sku id and a
 * display price. The Google variant adds the remaining listing fields, each with a default so it
 * can be built from partial data. A nested enum turns a subscription-period code into a localized
 * label read from string resources.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString

sealed class SkuDetail {

    abstract val sku: String

    abstract val price: String

    /**
     * Amounts ending in Micros are whole numbers in micro-units of the currency, where 1,000,000
     * is one unit. The two regular price amounts default to -1, and the introductory amount
     * defaults to 0.
     */
    data class Google(
        val description: String = "",
        val freeTrialPeriod: String? = null,
        val iconUrl: String? = null,
        val introductoryPrice: String? = null,
        val introductoryPriceAmountMicros: Long = 0,
        val introductoryPriceCycles: Int = 0,
        val introductoryPricePeriod: String? = null,
        val originalJson: String = "",
        val originalPrice: String = "",
        val originalPriceAmountMicros: Long = -1,
        override val price: String = "",
        val priceAmountMicros: Long = -1,
        val priceCurrencyCode: String = "",
        override val sku: String = "",
        val subscriptionPeriod: String? = null,
        val title: String = "",
        val type: String = ""
    ) : SkuDetail() {

        /**
         * Constant names follow the period code format, such as P1M for one month and P1Y for one
         * year.
         */
        enum class SubscriptionPeriod {
            P1W {
                override fun getString(context: Context, language: String): String? {
                    // Weekly periods have no label, so callers must handle a null result.
                    return null
                }
            },
            P1M {
                override fun getString(context: Context, language: String): String? {
                    return getString(context, R.string.membership_period_month)
                }
            },
            P2M {
                override fun getString(context: Context, language: String): String? {
                    // Only Korean puts the digit before the unit: "ko" gives "2" followed by the
                    // month string. Any other language gets the bare month string, the same text
                    // that P1M returns.
                    val number = if (language == "ko") "2" else ""
                    return "$number${getString(context, R.string.membership_period_month)}"
                }
            },
            P3M {
                override fun getString(context: Context, language: String): String? {
                    val number = if (language == "ko") "3" else ""
                    return "$number${getString(context, R.string.membership_period_month)}"
                }
            },
            P6M {
                override fun getString(context: Context, language: String): String? {
                    val number = if (language == "ko") "6" else ""
                    return "$number${getString(context, R.string.membership_period_month)}"
                }
            },
            P1Y {
                override fun getString(context: Context, language: String): String? {
                    val number = if (language == "ko") "1" else ""
                    return "$number${getString(context, R.string.membership_period_year)}"
                }
            };

            /**
             * Each constant reads its unit text through getString with the given context.
             */
            abstract fun getString(context: Context, language: String): String?

        }
    }
}
