/*
 * Tests PIDLocalWebBrowser in two stages. The outer activity, started with a VIEW intent, finishes
 * at once after starting PIDLocalWebBrowserImpl with that intent; the inner activity loads the
 * intent's URI into a WebView that fills its content view. The WebView's client keeps an https
 * page inside the view and hands an oauth2-app: link to this app as a VIEW intent bound to its own
 * package.
 */
package kr.co.sysavan.pinkfongid

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PIDLocalWebBrowserTest {

    @Test
    fun showsTheUriAndHandsOauth2LinksBackToThisApp() {
        val page = "https://auth.test/login?x=1"
        val outer = Robolectric.buildActivity(PIDLocalWebBrowser::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(page))).create().get()
        assertTrue(outer.isFinishing)
        val started = shadowOf(outer).nextStartedActivity
        assertEquals(PIDLocalWebBrowser.PIDLocalWebBrowserImpl::class.java.name, started.component!!.className)

        // setup() runs the inner activity through create and resume, so the page load has been
        // requested.
        val browser = Robolectric.buildActivity(PIDLocalWebBrowser.PIDLocalWebBrowserImpl::class.java, started).setup().get()
        // The WebView is the first child of the content frame.
        val web = browser.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        val redirect = "oauth2-app:/callback?code=abc"
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, redirect))
        val handed = shadowOf(browser).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handed.action)
        assertEquals(redirect, handed.dataString)
        // The package is set, so only this app can receive the redirect.
        assertEquals(browser.packageName, handed.`package`)

        // False means the WebView loads the page itself, and no activity is started.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, "https://auth.test/next"))
        assertNull(shadowOf(browser).nextStartedActivity)
    }
}
