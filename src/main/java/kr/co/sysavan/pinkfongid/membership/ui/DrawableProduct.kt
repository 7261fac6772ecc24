/*
 * Display flags for list items; each getter throws unless the implementing class overrides it.
 */
package kr.co.sysavan.pinkfongid.membership.ui

interface DrawableProduct
{
    val isBadgeInvisible: Boolean
        get() = throw NotImplementedError()

    val isDiscountRateInvisible: Boolean
        get() = throw NotImplementedError()

    val isOriginalPriceInvisible: Boolean
        get() = throw NotImplementedError()
}
