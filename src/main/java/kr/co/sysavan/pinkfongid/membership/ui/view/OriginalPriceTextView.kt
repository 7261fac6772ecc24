/*
 * Shows a product's original price with a strike-through, or blanks it out while keeping its
 * space.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.data.ProductBundle

class OriginalPriceTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr),
    ProductBindable {

    override fun setProduct(bundle: ProductBundle) {
        if (bundle.isOriginalPriceInvisible) {
            // INVISIBLE keeps the view's space, so nearby views do not shift, unlike GONE.
            visibility = INVISIBLE
        } else {
            // If originalDetail or price is null, nothing changes, and the view keeps its earlier
            // text and visibility.
            bundle.product.originalDetail?.price?.let {
                text = it
                // The OR adds the strike-through flag and keeps any existing paint flags.
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                visibility = VISIBLE
            }
        }
    }
}
