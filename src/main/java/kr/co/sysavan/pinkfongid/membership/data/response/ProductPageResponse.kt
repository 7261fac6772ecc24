/*
 * Pairs the same result and data JSON keys with a different ProductPage payload per subtype, so
 * the caller picks Ptv or Interactive before parsing.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName

import kr.co.sysavan.pinkfongid.membership.data.ProductPage

sealed class ProductPageResponse {
    data class Ptv(
        @SerializedName("result")
        val result: Boolean,

        @SerializedName("data")
        val productPage: ProductPage.Ptv
    ) : ProductPageResponse()

    data class Interactive(
        @SerializedName("result")
        val result: Boolean,

        @SerializedName("data")
        val productPage: ProductPage.Interactive
    ) : ProductPageResponse()
}
