/*
 * Holds the JSON shape of a product page in two sealed variants that read the same keys but differ
 * in product type.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so a key missing from the JSON leaves its field null.
 */
sealed class ProductPage {
    data class Ptv(
        @Expose
        @SerializedName("top_banner_img")
        val banner: ImageUrl?,
        @Expose
        @SerializedName("products")
        val products: List<Product.Ptv>?,
        @Expose
        @SerializedName("notices")
        val notices: List<Notice>?
    ) : ProductPage()

    data class Interactive(
        @Expose
        @SerializedName("top_banner_img")
        val banner: ImageUrl?,
        @Expose
        @SerializedName("products")
        val products: List<Product.Interactive>?,
        @Expose
        @SerializedName("notices")
        val notices: List<Notice>?
    ) : ProductPage()
}
