/*
 * Shows a product's badge image with rounded corners that can be set per corner. setProduct hides
 * the view when the bundle asks for it. Otherwise it maps the product's badge value to one of four
 * drawables and hides the view when no value matches. setCorner rebuilds the Material shape model
 * so each corner gets its own rounded size.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.DrawableRes

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductBundle

class BadgeImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr),
    Radiusable,
    ProductBindable {

    override fun setImage(@DrawableRes resId: Int, corner: Radiusable.Corner) {
        super.setImage(resId, corner)
    }

    override fun setImage(image: String?, corner: Radiusable.Corner) {
        super.setImage(image, corner)
    }

    override fun setProduct(bundle: ProductBundle) {
        visibility = if (bundle.isBadgeInvisible) GONE else VISIBLE
        // Reads back the value just assigned, so the mapping runs only when the bundle does not
        // hide the badge.
        if (visibility == VISIBLE) {
            val drawable = when (bundle.product.badge) {
                Product.Badge.Event.value -> R.drawable.product_badge_event
                Product.Badge.Popular.value -> R.drawable.product_badge_popular
                Product.Badge.Recommend.value -> R.drawable.product_badge_recommend
                Product.Badge.Sale.value -> R.drawable.product_badge_sale
                else -> null
            }
            // let returns Unit, which is never null, so the elvis branch runs only when the
            // drawable is null. An unknown or null badge value therefore leaves the view GONE
            // instead of showing a stale image.
            drawable?.let(::setImageResource)
                ?: run { visibility = GONE }
        }
    }

    override fun setCorner(corner: Radiusable.Corner) {
        // toBuilder keeps every other shape setting and replaces only the four corners, all with
        // the ROUNDED family.
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, corner.topLeft)
            .setTopRightCorner(CornerFamily.ROUNDED, corner.topRight)
            .setBottomLeftCorner(CornerFamily.ROUNDED, corner.bottomLeft)
            .setBottomRightCorner(CornerFamily.ROUNDED, corner.bottomRight)
            .build()
    }
}
