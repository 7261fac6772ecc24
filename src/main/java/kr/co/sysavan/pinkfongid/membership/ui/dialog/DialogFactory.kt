/*
 * Contract for factories that show a dialog from typed params, each supplying a Context.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

interface DialogFactory<T: DialogFactory.Params> {

    fun show(params: T)
    interface Params {
        val context: Context
    }
}
