/*
 * Holds an image id with small, medium and large variants as Gson-mapped strings, and @Expose
 * marks every field for serialization.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ImageUrl(
    @Expose @SerializedName("image_id") val imageId: String,
    @Expose @SerializedName("small") val small: String,
    @Expose @SerializedName("medium") val medium: String,
    @Expose @SerializedName("large") val large: String
)
