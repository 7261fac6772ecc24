/*
 * Failure placeholder that holds an image resource; default builds a fresh three-item list on
 * every read.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.annotation.DrawableRes

import kr.co.sysavan.pinkfongid.membership.R

class FailedProduct(@DrawableRes val failImgResId: Int = R.drawable.product_fail_img): DrawableProduct
{
    companion object
    {
        val default
            get() = listOf(FailedProduct(), FailedProduct(), FailedProduct())
    }
}
