/*
 * Shows a product image whose four corners each get their own rounded radius, loaded from a URL
 * through Glide or from a drawable resource. Both setImage overloads apply the corners before
 * setting the picture.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import kr.co.sysavan.pinkfongid.membership.R

class ProductImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr), Radiusable {
    override fun setImage(url: String?, corner: Radiusable.Corner) {
        setCorner(corner)
        // A failed load shows the load-fail drawable instead.
        Glide.with(this).load(url).error(R.drawable.product_img_load_fail_img).into(this)
    }

    override fun setImage(resId: Int, corner: Radiusable.Corner) {
        setCorner(corner)
        setImageResource(resId)
    }

    override fun setCorner(corner: Radiusable.Corner) {
        // Builds from the current shape model and keeps its other settings; Corner(topLeft = 8f,
        // topRight = 8f) rounds only the top edge.
        shapeAppearanceModel = shapeAppearanceModel
            .toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, corner.topLeft)
            .setTopRightCorner(CornerFamily.ROUNDED, corner.topRight)
            .setBottomLeftCorner(CornerFamily.ROUNDED, corner.bottomLeft)
            .setBottomRightCorner(CornerFamily.ROUNDED, corner.bottomRight)
            .build()
    }
}
