/*
 * Shows a stamp badge over a product item and picks the drawable from the product's purchase or
 * subscription flags. setProduct checks the bundle's subtype and passes it to a new inner helper
 * object. Each helper runs its checks in order and takes the first stamp that matches. It then
 * rounds the top corners, sets the image and shows the view, or hides the view when no stamp
 * applies. The helpers are inner classes, so they change this view's shape, image and visibility
 * and use its context.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductBundle
import kr.co.sysavan.pinkfongid.membership.util.getDimens
import kr.co.sysavan.pinkfongid.membership.util.toast

class StampView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr), ProductBindable {

    override fun setProduct(bundle: ProductBundle) {

        when (bundle) {
            is ProductBundle.Interactive -> {
                // A new helper is made on every call, so no state is kept from one bind to the
                // next.
                Interactive().setStamp(bundle)
            }
            is ProductBundle.Ptv -> {
                Ptv().setStamp(bundle)
            }
        }
    }

    private inner class Interactive {

        fun setStamp(interactive: ProductBundle.Interactive) {

            val product = interactive.product

            // The type is compared with the enum entries' value fields, not with the enum
            // constants themselves.
            val stampResourceId = when (product.type) {

                Product.Interactive.Type.NcItem.value -> {
                    getNcStampResourceId(interactive)
                }

                Product.Interactive.Type.TotalSubs.value -> {
                    getSubsStampResourceId(interactive)
                }

                else -> {
                    // Outside test mode an unknown type gives no feedback.
                    if (MembershipManager.isTest()) {
                        context.toast("Stamp. 잘못된 Type ${interactive.product.type}")
                    }
                    // Unknown type: leave the stamp as it is
                    return
                }
            }

            // A null id hides the view with GONE, so the stamp takes no layout space.
            stampResourceId?.let {

                // Only the top corners are set to the item radius; the other corners keep whatever
                // the current shape model has. The shape is rebuilt on every bind that shows a
                // stamp.
                shapeAppearanceModel = shapeAppearanceModel
                    .toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, getDimens(R.dimen.product_item_radius))
                    .setTopRightCorner(CornerFamily.ROUNDED, getDimens(R.dimen.product_item_radius))
                    .build()

                setImageResource(it)
                visibility = View.VISIBLE

            } ?: run {
                visibility = View.GONE
            }
        }

        private fun getNcStampResourceId(interactive: ProductBundle.Interactive): Int? {

            val product = interactive.product
            // A logged-out user sees the purchased stamp when isSubscribed is true. A logged-in
            // user sees it only when the item is bound to the current id, so isSubscribed alone
            // shows nothing.
            return if (!interactive.isLoggedIn) {
                if (product.isSubscribed) {
                    R.drawable.stamp_purchased
                } else {
                    null
                }
            } else {
                if (product.isBindingNcItemByCurrentId) {
                    R.drawable.stamp_purchased
                } else {
                    null
                }
            }
        }

        private fun getSubsStampResourceId(interactive: ProductBundle.Interactive): Int? {

            val product = interactive.product
            // The first match wins. A product that is both subscribed from other stores and ready
            // for up/downgrade shows the subscribed stamp here.
            return when {

                product.isSubscribedFromOtherStores -> {
                    R.drawable.stamp_subscribed
                }

                product.isReadyForDownUpGrade -> {
                    R.drawable.stamp_nextplan
                }

                product.isReadyForDownUpGradeFromOtherStore -> {
                    R.drawable.stamp_nextplan
                }

                product.isBindingTotalSubsByCurrentId -> {
                    R.drawable.stamp_subscribed
                }

                else -> {
                    null
                }
            }
        }

    }

    private inner class Ptv {

        fun setStamp(ptv: ProductBundle.Ptv) {

            // isPtvSubs is checked first, so a product with both flags set takes the
            // Ptv-subscription path.
            val stampResourceId = if (ptv.product.isPtvSubs) {

                getPtvSubsResourceId(ptv)

            } else if (ptv.product.isTotalSubs) {

                getTotalSubsStampResourceId(ptv)
            } else {
                if (MembershipManager.isTest()) {
                    context.toast("Stamp. 잘못된 Type ${ptv.product.type}")
                }
                // Unknown type: leave the stamp as it is
                return
            }

            // The display step matches the Interactive path: rounded top corners and visible, or
            // GONE when the id is null.
            stampResourceId?.let {

                shapeAppearanceModel = shapeAppearanceModel
                    .toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, getDimens(R.dimen.product_item_radius))
                    .setTopRightCorner(CornerFamily.ROUNDED, getDimens(R.dimen.product_item_radius))
                    .build()

                setImageResource(it)
                visibility = View.VISIBLE

            } ?: run {
                visibility = View.GONE
            }

        }

        private fun getPtvSubsResourceId(ptv: ProductBundle.Ptv): Int? {

            val product = ptv.product
            // When logged out, only binding to the current id is checked. The up/downgrade and
            // other-store flags are ignored.
            return if (!ptv.isLoggedIn) {
                if (product.isBindingPtvSubsByCurrentId) R.drawable.stamp_subscribed else null
            } else {
                when {
                    product.isReadyForDownUpGrade -> {
                        R.drawable.stamp_nextplan
                    }
                    product.isReadyForDownUpGradeFromOtherStore -> {
                        R.drawable.stamp_nextplan
                    }
                    product.isSubscribedFromOtherStores -> {
                        R.drawable.stamp_subscribed
                    }
                    product.isBindingPtvSubsByCurrentId -> {
                        R.drawable.stamp_subscribed
                    }
                    else -> {
                        null
                    }
                }
            }
        }

        private fun getTotalSubsStampResourceId(ptv: ProductBundle.Ptv): Int? {

            val product = ptv.product
            // The order differs from the Interactive subscription check. Here, readiness for
            // up/downgrade comes before other-store subscription, so a product with both flags
            // shows the next-plan stamp.
            return when {
                product.isReadyForDownUpGrade -> {
                    R.drawable.stamp_nextplan
                }
                product.isReadyForDownUpGradeFromOtherStore -> {
                    R.drawable.stamp_nextplan
                }
                product.isSubscribedFromOtherStores -> {
                    R.drawable.stamp_subscribed
                }
                product.isBindingTotalSubsByCurrentId -> {
                    R.drawable.stamp_subscribed
                }
                else -> {
                    null
                }
            }
        }
    }
}
