/*
 * Opens a URL in a Custom Tab through a short-lived activity. start passes the URL as the "url"
 * extra, onCreate launches the tab, and onResume finishes the activity. showKidsLockAndStart runs
 * start only as the KidsLock callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsIntent

import kr.co.sysavan.kidslock.KidsLock

class CustomTabWebActivity: Activity()
{
    private val chrome = "com.android.chrome"

    companion object
    {
        fun showKidsLockAndStart(context: Context, url: String)
        {
            KidsLock(context, { start(context, url) }, null).show()
        }

        fun start(context: Context, url: String)
        {
            val intent = Intent(context, CustomTabWebActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        launchCustomTabWeb()
    }

    override fun onResume()
    {
        super.onResume()

        finish()
    }

    private fun launchCustomTabWeb()
    {
        val customTabIntent = CustomTabsIntent.Builder().build()

        // Chrome is pinned as the tab's package only when it has a launch intent; otherwise the
        // system picks the handler.
        if(packageManager.getLaunchIntentForPackage(chrome) != null)
        {
            customTabIntent.intent.setPackage(chrome)
        }

        customTabIntent.launchUrl(this, Uri.parse(intent.getStringExtra("url")))
    }
}
