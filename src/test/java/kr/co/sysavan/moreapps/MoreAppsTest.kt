package kr.co.sysavan.moreapps

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import kr.co.sysavan.kidslock.KidsLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import kr.co.sysavan.kidslock.R as LockR

@RunWith(RobolectricTestRunner::class)
class MoreAppsTest {
    /**
     * KidsLock plays a click sound, so the media player needs media info before any lock is built.
     */
    init { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Holds the last close report, and stays null until the close handler runs.
     */
    private var closed: Pair<MoreAppsView, MoreAppsNextActionData?>? = null

    // Joined the way the membership code joins it: the parent gate is KidsLock.
    private val view = MoreApps.showMoreAppsView(
        activity, "https://moreapps.test/",
        object : MoreAppsView.ShowKidsLockDelegate {
            override fun showKidsLockForMoreApps(view: MoreAppsView, link: String, onSuccess: Runnable, onFail: Runnable) {
                // Each store link builds and shows a new KidsLock, whose callbacks run the
                // runnables passed in by MoreAppsView.
                KidsLock(activity, { onSuccess.run() }, { onFail.run() }).show()
            }
        },
        object : MoreAppsView.OnCloseMoreAppsHandler {
            override fun onCloseMoreApps(view: MoreAppsView, data: MoreAppsNextActionData?) {
                closed = view to data
            }
        }
    )
    /**
     * The WebView comes from the overlay's inflated layout, and its client is the one the
     * constructor set.
     */
    private val web = view.findViewById<WebView>(R.id.moreapps_web)

    /**
     * Calls the client as the WebView would for a clicked link. The result is true when the view
     * handled the link itself.
     */
    private fun link(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, url)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The lock is a dialog, so it is the latest dialog Robolectric recorded.
     */
    private fun lock() = ShadowDialog.getLatestDialog() as KidsLock
    private fun lockText(id: Int) = lock().findViewById<TextView>(id).text.toString()

    @Test
    fun pageOpensOverTheActivity() {
        // The constructor loaded exactly the url given to showMoreAppsView.
        assertEquals("https://moreapps.test/", shadowOf(web).lastLoadedUrl)
        // addContentView puts the overlay straight into the activity's content frame.
        assertSame(activity.findViewById(android.R.id.content), view.parent)
        // An ordinary https link is not taken over, so false lets the WebView load it.
        assertFalse(link("https://moreapps.test/next"))
    }

    @Test
    fun storeLinkPassesTheGateThenLaunchesTheStore() {
        // A market link is always handled by the view, which hands it to the gate.
        assertTrue(link("market://details?id=com.example.game"))
        idle(0)
        assertTrue(lock().isShowing)
        // Nothing is launched before the lock is answered.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The sum of the operands picks the digit to press from a list holding digits 0 to 8.
        val answer = lockText(LockR.id.operand_left).toInt() + lockText(LockR.id.operand_right).toInt()
        lock().findViewById<TextView>(listOf(LockR.id.num0, LockR.id.num1, LockR.id.num2, LockR.id.num3,
            LockR.id.num4, LockR.id.num5, LockR.id.num6, LockR.id.num7, LockR.id.num8)[answer]).performClick()
        idle(1000)
        // After the lock reports success, SSMarket starts a VIEW intent for the store page; the
        // test expects the app id followed by a referrer.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("market://details?id=com.example.game&referrer="))
        // Launching the store leaves the overlay in place; only a close link or the close button
        // removes it.
        assertSame(activity.findViewById(android.R.id.content), view.parent)
    }

    @Test
    fun closedGateLaunchesNothing() {
        link("market://details?id=com.example.game")
        idle(0)
        // The lock's close icon runs onFail, which MoreAppsView passes as an empty lambda.
        lock().findViewById<android.view.View>(LockR.id.close).performClick()
        idle(1000)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertSame(activity.findViewById(android.R.id.content), view.parent)
        // A refused gate does not close the overlay, so the close handler is never called.
        assertNull(closed)
    }

    @Test
    fun closingRemovesTheViewAndTellsTheNextAction() {
        // The close button calls close(false): the view leaves its parent first, and then the
        // handler is told.
        view.findViewById<android.view.View>(R.id.moreapps_close).performClick()
        assertNull(view.parent)
        assertSame(view, closed!!.first)
        // The close button never asks for the membership page.
        assertFalse(closed!!.second!!.isOpenMembershipPageAction)

        // A second overlay whose gate does nothing, since only its close link is used.
        val second = MoreApps.showMoreAppsView(activity, "https://moreapps.test/",
            object : MoreAppsView.ShowKidsLockDelegate {
                override fun showKidsLockForMoreApps(view: MoreAppsView, link: String, onSuccess: Runnable, onFail: Runnable) {}
            },
            object : MoreAppsView.OnCloseMoreAppsHandler {
                override fun onCloseMoreApps(view: MoreAppsView, data: MoreAppsNextActionData?) { closed = view to data }
            })
        val secondWeb = second.findViewById<WebView>(R.id.moreapps_web)
        // Any moreapps link closes the view, and a host of membership makes the close ask for the
        // membership page.
        assertTrue(secondWeb.webViewClient.shouldOverrideUrlLoading(secondWeb, "moreapps://membership"))
        // The view is removed synchronously, before the assertion runs.
        assertNull(second.parent)
        assertSame(second, closed!!.first)
        assertTrue(closed!!.second!!.isOpenMembershipPageAction)
    }
}
