/*
 * Defines how a view takes an image with per-corner radii; each method does nothing by default, so
 * implementers override only what they need.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import androidx.annotation.DrawableRes

interface Radiusable {
    fun setImage(@DrawableRes resId: Int, corner: Corner) {}
    fun setImage(url: String?, corner: Corner) {}
    fun setCorner(corner: Corner) {}

    /**
     * Any radius left unset stays 0, which gives a square corner.
     */
    data class Corner(
        val topLeft: Float = 0f,
        val topRight: Float = 0f,
        val bottomLeft: Float = 0f,
        val bottomRight: Float = 0f,
    )
}
