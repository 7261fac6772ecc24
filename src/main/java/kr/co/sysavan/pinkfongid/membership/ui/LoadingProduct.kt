/*
 * Loading placeholder; default returns a new three-item list on each read.
 */
package kr.co.sysavan.pinkfongid.membership.ui

class LoadingProduct: DrawableProduct
{
    companion object
    {
        val default
            get() = listOf(LoadingProduct(), LoadingProduct(), LoadingProduct())
    }
}
