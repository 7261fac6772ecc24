/*
 * Shows a product's discount rate as a percentage label, or hides the label when there is no rate.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.data.ProductBundle

class DiscountRateTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr),
    ProductBindable {
    override fun setProduct(bundle: ProductBundle) {
        // The let block ends in an assignment and yields Unit, so run executes only when
        // checkDiscountRate returns null.
        bundle.checkDiscountRate()
            ?.let {
                // The rate is printed as is, so a rate of 30 shows as "30%".
                text = "$it%"
                visibility = VISIBLE
            }
            ?: run {
                visibility = GONE
            }
    }
}
