/*
 * Shows the discount image only when the bundle reports a discount rate. Any non-null
 * checkDiscountRate result makes it VISIBLE, and null makes it GONE.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import kr.co.sysavan.pinkfongid.membership.data.ProductBundle

class DiscountImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr),
    ProductBindable {
    override fun setProduct(bundle: ProductBundle) {
        visibility = bundle.checkDiscountRate()?.let {
            VISIBLE
        } ?: GONE
    }
}
