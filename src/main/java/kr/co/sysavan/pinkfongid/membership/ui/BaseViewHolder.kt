/*
 * Base for the adapter's holders; each subclass binds one item of any type.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(view: View): RecyclerView.ViewHolder(view)
{
    abstract  fun <T> bind(item: T)
}
