/*
 * Widens this view's tap area by touchArea pixels on each side with a TouchDelegate on its parent,
 * posted so the hit rect is measured first.
 */
package kr.co.sysavan.kidslock

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

fun View.increaseTouchScale(touchArea: Int) {
    val parentView = parent as View
    parentView.post {
        val rect = Rect()
        this.getHitRect(rect)
        rect.top -= touchArea
        rect.bottom += touchArea
        rect.left -= touchArea
        rect.right += touchArea
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}
