/*
 * Contract for views that set their content and visibility from a ProductBundle.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import kr.co.sysavan.pinkfongid.membership.data.ProductBundle

interface ProductBindable {
    fun setProduct(bundle: ProductBundle)
}
