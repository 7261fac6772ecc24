/*
 * Builds a Google purchase request for an activity from a product. Subscriptions may carry an old
 * receipt, and each variant sets its Google type string by default. The create factory picks the
 * variant from the product kind and returns null when the product has no in-app data.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest {
    sealed class Google : PurchaseRequest() {
        data class Subs(
            override val activity: Activity,
            override val sku: String,
            val oldReceipt: OldReceipt.Google? = null,
            override val type: String = InApp.GoogleType.Subs.value,
        ) : Google()

        data class NcItem(
            override val activity: Activity,
            override val sku: String,
            override val type: String = InApp.GoogleType.InApp.value,
        ) : Google()

        abstract val activity: Activity
        abstract val sku: String
        abstract val type: String

        companion object {
            /**
             * Dispatches on the product subtype and passes the old receipt along only where a
             * subscription is built.
             */
            fun create(activity: Activity, product: Product, oldReceipt: OldReceipt.Google? = null): PurchaseRequest? =
                when (product) {
                    is Product.Interactive -> createForInteractive(activity, product, oldReceipt)
                    is Product.Ptv -> createForPtv(activity, product, oldReceipt)
                }

            private fun createForInteractive(
                activity: Activity,
                product: Product.Interactive,
                oldReceipt: OldReceipt.Google? = null,
            ): PurchaseRequest? =
                product.inApp?.let { inApp ->
                    when (product.type) {
                        // Matches on the product type string: a total subscription becomes Subs
                        // with the old receipt, NcItem ignores the receipt, and any other type
                        // gives null.
                        Product.Interactive.Type.TotalSubs.value -> Subs(activity, inApp.sku, oldReceipt)
                        Product.Interactive.Type.NcItem.value -> NcItem(activity, inApp.sku)
                        else -> null
                    }
                }

            /**
             * Each Ptv product that has in-app data becomes a subscription purchase.
             */
            private fun createForPtv(
                activity: Activity,
                product: Product.Ptv,
                oldReceipt: OldReceipt.Google? = null,
            ): PurchaseRequest? =
                product.inApp?.let { inApp ->
                    Subs(activity, inApp.sku, oldReceipt)
                }
        }
    }

}
