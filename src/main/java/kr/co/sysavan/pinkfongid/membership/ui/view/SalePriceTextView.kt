/*
 * Renders a product's price button, choosing both its colours and its label from the flags on a
 * ProductBundle. setProduct checks which kind of bundle it got and creates a fresh Interactive or
 * Ptv helper. That helper sets the theme first (white default style or hot-pink purchased style)
 * and then the text, writing straight to this view. Text comes from status strings or from the
 * store's sale detail. When in-app or detail data is missing it falls back to purchase or
 * purchased labels, or to short diagnostic strings while MembershipManager.isTest() is true.
 * Subscription prices get a period suffix localized with the language captured when the view was
 * built.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import java.util.Locale
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductBundle
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.util.getString

/**
 * The JvmOverloads constructor generates the (Context), (Context, AttributeSet) and three-argument
 * overloads, so the view can be created from code or inflated from XML, and ProductBindable lets
 * callers bind any ProductBundle without knowing its kind.
 */
class SalePriceTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {

    /**
     * Read once per view instance, so a locale change after construction does not alter the period
     * text until the view is recreated.
     */
    private val language = Locale.getDefault().language

    /**
     * Theme and text are derived separately from the same product flags, so each decision tree
     * below can be changed without touching the other.
     */
    override fun setProduct(bundle: ProductBundle) {
        when(bundle){
            is ProductBundle.Interactive -> Interactive().apply {
                setTheme(bundle)
                setText(bundle)
            }
            is ProductBundle.Ptv -> Ptv().apply {
                setTheme(bundle)
                setText(bundle)
            }
        }
    }

    private fun setDefaultTheme() {
        setTextColor(ContextCompat.getColor(context, R.color.white))
        setBackgroundResource(R.drawable.product_price_btn_default_rounded)
    }

    /**
     * Marks a state the user already owns, such as subscribed, bound to the current ID or
     * purchased elsewhere; every other case uses the default theme above.
     */
    private fun setPurchasedProductTheme() {
        setTextColor(ContextCompat.getColor(context, R.color.colorHotPink2))
        setBackgroundResource(R.drawable.product_price_btn_another_rounded)
    }

    private inner class Interactive {
        fun setTheme(bundle: ProductBundle.Interactive) {
            // A type matching neither value leaves the colours from any previous binding in place,
            // which matters when the view is reused.
            when (bundle.product.type) {
                Product.Interactive.Type.NcItem.value -> setThemeForNcItem(bundle)
                Product.Interactive.Type.TotalSubs.value -> setThemeForTotalSubs(bundle)
            }
        }

        /**
         * Logged in, the default theme wins whenever the item is unsubscribed, scheduled for sale
         * or bound to another ID; only a subscribed, currently sold item bound to no other ID gets
         * the purchased look.
         */
        private fun setThemeForNcItem(bundle: ProductBundle.Interactive) {
            val product = bundle.product
            if (bundle.isLoggedIn) {
                if (!product.isSubscribed || product.isScheduledSale || product.isBindingNcItemByOtherId) {
                    setDefaultTheme()
                } else if (product.isSubscribed || product.isSubscribedFromOtherStores) {
                    setPurchasedProductTheme()
                }
            } else {
                // Logged out, binding to another ID is not consulted, so only subscription and
                // scheduled-sale status decide.
                when {
                    !product.isSubscribed || product.isScheduledSale -> setDefaultTheme()
                    product.isSubscribed -> setPurchasedProductTheme()
                }
            }
        }

        /**
         * Order matters: ownership through another store or pending up/downgrade is checked before
         * scheduled sale, so a product both scheduled and ready for upgrade still shows as
         * purchased.
         */
        private fun setThemeForTotalSubs(bundle: ProductBundle.Interactive) {
            val product = bundle.product
            if (product.isSubscribedFromOtherStores || product.isReadyForDownUpGrade || product.isReadyForDownUpGradeFromOtherStore) {
                setPurchasedProductTheme()
            } else if (product.isScheduledSale || product.isNotSupportedCountry || product.isBindingTotalSubsByOtherId) {
                setDefaultTheme()
            } else if (product.isSubscribed) {
                setPurchasedProductTheme()
            } else {
                setDefaultTheme()
            }
        }

        /**
         * As with the theme, an unmatched type leaves the previous text unchanged.
         */
        fun setText(bundle: ProductBundle.Interactive) {
            when (bundle.product.type) {
                Product.Interactive.Type.NcItem.value -> setSalePriceTextForNcItem(bundle)
                Product.Interactive.Type.TotalSubs.value -> setSalePriceTextForSubs(bundle)
            }
        }

        /**
         * Labels take precedence in this order: purchased in another store, scheduled for sale,
         * missing in-app data, then the store price.
         */
        private fun setSalePriceTextForNcItem(bundle: ProductBundle.Interactive) {
            this@SalePriceTextView.text = when {
                bundle.product.isSubscribedFromOtherStores -> getString(context, R.string.purchased_from_other_store_btn)
                bundle.product.isScheduledSale -> getString(context, R.string.schedule_for_sale_btn)
                // Without in-app data no price can be shown; test builds say so explicitly, others
                // fall back to a purchased or purchase label.
                bundle.product.inApp == null -> {
                    if (MembershipManager.isTest())
                        "InApp Error"
                    else {
                        if (bundle.product.isSubscribed)
                            getString(context, R.string.purchased_nc_item_btn)
                        else getString(context, R.string.membership_purchase)
                    }
                }
                else -> bundle.product.saleDetail
                    ?.let {
                        // An empty price string is treated like missing detail rather than shown
                        // as a blank button.
                        if (it.price.isNotEmpty())
                            fillSalePrice(it)
                        else {
                            if (MembershipManager.isTest())
                                "Price Null"
                            else getString(context, R.string.membership_purchase)
                        }
                    }
                    ?: if (MembershipManager.isTest()) "DETAIL_ERROR" else getString(context, R.string.membership_purchase)
            }
        }

        /**
         * Same precedence as the NC item path, except that an up/downgrade pending in another
         * store also counts as purchased elsewhere, an unsupported country reuses the
         * scheduled-sale label and the fallbacks are the subscription labels.
         */
        private fun setSalePriceTextForSubs(bundle: ProductBundle.Interactive) {
            this@SalePriceTextView.text =
                if (bundle.product.isSubscribedFromOtherStores || bundle.product.isReadyForDownUpGradeFromOtherStore) getString(
                    context,
                    R.string.purchased_from_other_store_btn
                ) else if (bundle.product.isScheduledSale || bundle.product.isNotSupportedCountry) getString(
                    context,
                    R.string.schedule_for_sale_btn
                ) else if (bundle.product.inApp == null) {
                    if (MembershipManager.isTest())
                        "InApp Error"
                    else {
                        if (bundle.product.isSubscribed)
                            getString(context, R.string.purchased_subs_btn)
                        else
                            getString(context, R.string.un_purchased_subs_btn)
                    }
                } else {
                    // A null sale detail or an empty price both end in the un-purchased
                    // subscription label outside test builds.
                    bundle.product.saleDetail?.let {
                        if (it.price.isNotEmpty())
                            fillSalePrice(it)
                        else {
                            if (MembershipManager.isTest())
                                "Price Null"
                            else getString(context, R.string.un_purchased_subs_btn)
                        }
                    }
                        ?: if (MembershipManager.isTest()) "DETAIL_ERROR" else getString(context, R.string.un_purchased_subs_btn)
                }
        }

        /**
         * The when has no else branch, so adding another SkuDetail subtype makes it non-exhaustive
         * and requires a branch here.
         */
        private fun fillSalePrice(detail: SkuDetail): String {
            return when (detail) {
                is SkuDetail.Google -> {
                    getSalePriceFromGoogle(context, detail)
                }
            }
        }

        /**
         * In-app items show the raw price; subscriptions add a period suffix, and any other type
         * falls back to the un-purchased label.
         */
        private fun getSalePriceFromGoogle(context: Context, detail: SkuDetail.Google): String {
            return when (detail.type) {
                InApp.GoogleType.InApp.value -> detail.price.toString()
                InApp.GoogleType.Subs.value -> {
                    if (detail.subscriptionPeriod == null) {
                        if (MembershipManager.isTest())
                            "Period Null"
                        else getString(context, R.string.un_purchased_subs_btn)
                    } else {
                        // valueOf throws IllegalArgumentException if subscriptionPeriod is not the
                        // exact name of a SubscriptionPeriod constant. For price "$4.99", a period
                        // that resolves to "month" yields "$4.99 / month", and a null duration
                        // yields "$4.99 " with a trailing space.
                        val period = SkuDetail.Google.SubscriptionPeriod.valueOf(detail.subscriptionPeriod)
                        val duration = period.getString(context, language)
                        (detail.price + " " + (duration?.let { "/ $it" } ?: ""))
                    }
                }
                else -> if (MembershipManager.isTest()) "Detail Type Error" else getString(
                    context,
                    R.string.un_purchased_subs_btn
                )
            }
        }
    }

    private inner class Ptv {
        /**
         * isPtvSubs is checked first, so a product flagged both ways follows the PTV rules, and
         * one with neither flag keeps its previous theme.
         */
        fun setTheme(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            when {
                product.isPtvSubs -> setThemeForPtvSubs(bundle)
                product.isTotalSubs -> setThemeForTotalSubs(bundle)
            }
        }

        /**
         * Scheduled sale and unsupported country force the default theme before any ownership flag
         * is checked; logged out, only binding to the current ID can give the purchased look.
         */
        private fun setThemeForPtvSubs(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            if (bundle.isLoggedIn) {
                when {
                    product.isScheduledSale -> setDefaultTheme()
                    product.isNotSupportedCountry -> setDefaultTheme()
                    product.isReadyForDownUpGrade -> setPurchasedProductTheme()
                    product.isReadyForDownUpGradeFromOtherStore -> setPurchasedProductTheme()
                    product.isSubscribedFromOtherStores -> setPurchasedProductTheme()
                    product.isBindingPtvSubsByCurrentId -> setPurchasedProductTheme()
                    else -> setDefaultTheme()
                }
            } else {
                when {
                    product.isScheduledSale -> setDefaultTheme()
                    product.isNotSupportedCountry -> setDefaultTheme()
                    product.isBindingPtvSubsByCurrentId -> setPurchasedProductTheme()
                    else -> setDefaultTheme()
                }
            }
        }

        /**
         * Binding to another ID is tested before binding to the current ID, so that flag yields
         * the default theme even when the product is also owned elsewhere or ready for upgrade.
         */
        private fun setThemeForTotalSubs(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            when {
                product.isScheduledSale -> setDefaultTheme()
                product.isNotSupportedCountry -> setDefaultTheme()
                product.isBindingTotalSubsByOtherId -> setDefaultTheme()
                product.isBindingTotalSubsByCurrentId -> setPurchasedProductTheme()
                product.isSubscribedFromOtherStores -> setPurchasedProductTheme()
                product.isReadyForDownUpGrade -> setPurchasedProductTheme()
                product.isReadyForDownUpGradeFromOtherStore -> setPurchasedProductTheme()
                else -> setDefaultTheme()
            }
        }

        /**
         * Most branches only choose a string resource applied at the end; the sale-detail branch
         * sets the text itself and returns, skipping that final assignment.
         */
        fun setText(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            val textResId = when {
                product.isSubscribedFromOtherStores -> R.string.purchased_from_other_store_btn
                product.isReadyForDownUpGradeFromOtherStore -> R.string.purchased_from_other_store_btn
                product.isScheduledSale -> R.string.schedule_for_sale_btn
                product.inApp == null -> getDefaultTextResourceId(bundle)
                product.saleDetail != null -> {
                    val detail = bundle.product.saleDetail
                    when {
                        detail == null -> {
                            this@SalePriceTextView.text = getString(context, R.string.un_purchased_subs_btn)
                            return
                        }
                        // checkSaleDetail returns true only for a Google detail with a non-empty
                        // price and period, which the cast below relies on.
                        checkSaleDetail(detail) -> {
                            detail as SkuDetail.Google
                            val period = detail.subscriptionPeriod
                            if (period != null) {
                                val unit = SkuDetail.Google.SubscriptionPeriod
                                    .valueOf(period)
                                    .getString(context, language)
                                // Unlike the Interactive path, no trailing space is added when the
                                // unit is null, so "$4.99" stays as is and "$4.99 / month" appears
                                // only when a unit resolves.
                                this@SalePriceTextView.text = detail.price + (if (unit == null) "" else " / $unit")
                            }
                            return
                        }
                        else -> {
                            // Detail exists but lacks a price or period, so the text falls back to
                            // the label for the current binding state.
                            this@SalePriceTextView.text = getString(context, getDefaultTextResourceId(bundle))
                            return
                        }
                    }
                }
                else -> getDefaultTextResourceId(bundle)
            }
            this@SalePriceTextView.text = getString(context, textResId)
        }

        /**
         * Binding either the PTV or the total subscription to the current ID shows the purchased
         * label; otherwise the un-purchased label.
         */
        private fun getDefaultTextResourceId(bundle: ProductBundle.Ptv): Int {
            return when {
                bundle.product.isBindingPtvSubsByCurrentId -> R.string.purchased_subs_btn
                bundle.product.isBindingTotalSubsByCurrentId -> R.string.purchased_subs_btn
                else -> R.string.un_purchased_subs_btn
            }
        }

        /**
         * A Google detail with a null or empty period returns false even when a price exists,
         * sending the caller to the default label.
         */
        private fun checkSaleDetail(detail: SkuDetail): Boolean {
            return when (detail) {
                is SkuDetail.Google -> detail.price.isNotEmpty()
                        && detail.subscriptionPeriod?.isNotEmpty() == true
            }
        }
    }
}
