/*
 * Fills a LinearLayout with a bold title and a description text for each notice. When the list is
 * null, it falls back to Notice.makeDefault.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.util.toDp

class NoticeArea @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun setNotices(noticeList: List<Notice>?) {
        // Clearing first lets repeated calls replace rows instead of adding duplicates.
        removeAllViews()
        // Only null triggers the defaults. An empty list leaves the area with no children.
        val list = noticeList ?: Notice.makeDefault(context)
        for (notice in list) {
            val title = TextView(context).apply {
                // Inside a LinearLayout subclass, LayoutParams means LinearLayout.LayoutParams,
                // which is what supports topMargin here.
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    // toDp resolves against the enclosing TextView
                    topMargin = toDp(27)
                }
                // A float textSize is taken as sp, so the text follows the user's font scale.
                textSize = 16f
                text = notice.title
                setTextColor(ContextCompat.getColor(context, R.color.colorShuttleGrey))
                typeface = Typeface.DEFAULT_BOLD
                // Turning off font padding makes the margins alone set the visible gap between
                // rows.
                includeFontPadding = false
            }

            val description = TextView(context).apply {
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = toDp(13)
                }
                textSize = 14f
                text = notice.description
                setTextColor(ContextCompat.getColor(context, R.color.colorShuttleGrey))
                // Adds 10dp, converted to pixels, as extra space between lines, while the
                // multiplier of 1 keeps the normal line height.
                setLineSpacing(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10f,
                        resources.displayMetrics
                    ), 1f
                )
                includeFontPadding = false
            }

            // Adding the title before the description keeps each description right after its own
            // title.
            addView(title)
            addView(description)
        }
    }
}
