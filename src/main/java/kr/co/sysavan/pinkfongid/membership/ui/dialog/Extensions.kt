package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

public fun AlertDialog.showAndHideSystemUI() {
    window?.run {
        // set window not focusable in order to not show system UI
        setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        this.decorView.systemUiVisibility = uiFlags
        this@showAndHideSystemUI.show()
        // set window focusable again to track the user touch interaction
        clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    } ?: this@showAndHideSystemUI.show()
}

const val uiFlags: Int = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Hide navigation bar
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Hide status bar
        or View.SYSTEM_UI_FLAG_FULLSCREEN)
