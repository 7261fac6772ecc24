/*
 * Drives PIDWrapper the way a Unity game would, and reads each answer the wrapper posts through
 * UnityPlayer.messages, against a StandInServer and Robolectric's device. Before each test, setUp
 * installs a browser, starts the process lifecycle provider, resets the device, empties the
 * message queue and calls setupSDK with the server's base URL. After each test, tearDown resets
 * TestPlay and closes the server. TestUnity.answer takes the oldest queued message and checks its
 * method and identifier, so answers must be read in the order the calls produce them. Flows that
 * need an activity go through TestUnity.wrapper or TestUnity.signIn, which bring up
 * PIDWrapperActivity and feed results back to it.
 */
package kr.co.sysavan.unitywrapper

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.android.billingclient.api.PlayStore
import com.unity3d.player.UnityPlayer
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.TestDevice
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.TestPlay
import kr.co.sysavan.pinkfongid.membership_google.BillingClientLifecycle
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.standin.StandInServer
import kr.co.sysavan.unitywrapper.TestUnity.answer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import kr.co.sysavan.kidslock.R as LockR
import kr.co.sysavan.moreapps.R as MoreR

/** Each call a Unity game makes on PIDWrapper, read from what UnitySendMessage received. */
@RunWith(RobolectricTestRunner::class)
class PIDWrapperTest {
    /**
     * Gives every media source a duration of 100 ms and no preparation delay, so any sound the
     * wrapper's dialogs play is known to the shadow player, which otherwise rejects unknown
     * sources; it runs before the fields below are built.
     */
    init { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } }
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This bare activity stands for the game's activity in every wrapper call.
     */
    private val unity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        TestDevice.installBrowser()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        TestDevice.freshStart()
        UnityPlayer.messages.clear()
        PIDWrapper.setupSDK(unity, "", 1, 10, true, server.baseUrl)
    }

    @After
    fun tearDown() {
        TestPlay.reset(app)
        server.close()
    }

    /**
     * Parses the answer as a JSON array and lists each object's "vsku"; an entry whose vsku is
     * JSON null reads as the string "null", so ["null","null"] means two entries without an item.
     */
    private fun items(identifier: String) =
        (answer("OnMembershipCallback", identifier) as JSONArray).let { array -> List(array.length()) { array.getJSONObject(it).getString("vsku") } }

    @Test
    fun setupSdkJoinsMembershipAndSignInAtTheTestUrl() {
        assertTrue(MembershipManager.isTest())
        assertTrue(MembershipManager.pinkfongId.pidConfiguration.tokenEndpointUri.toString().startsWith(server.baseUrl))
        assertEquals("1.0.0", PIDWrapper.getSDKVersion())
        PIDWrapper.checkTestCallback(unity, "t")
        assertEquals(listOf("null", "null"), items("t"))
    }

    @Test
    fun setupSdkRunsFromTheGamesThread() {
        TestDevice.freshStart()
        // Clears BillingClientLifecycle's singleton through reflection, so the setupSDK call on
        // the game thread builds it anew instead of reusing the one setUp made.
        BillingClientLifecycle::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        var failure: Throwable? = null
        val game = Thread { try { PIDWrapper.setupSDK(unity, "", 1, 10, true, server.baseUrl) } catch (e: Throwable) { failure = e } }
        game.start()
        // Robolectric runs main-looper tasks only when idled, so idling every 5 ms lets any
        // main-thread work that setupSDK posts run while the game thread waits.
        while (game.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // An exception on the game thread would not fail the test by itself, so it is caught there
        // and checked here.
        assertEquals(null, failure)
        PIDWrapper.syncSDK(unity, "sync")
        assertEquals(listOf("null"), items("sync"))
    }

    @Test
    fun signInCallsAnswerOnPIDCallback() {
        TestUnity.signIn(100) { PIDWrapper.login(it, "in") }
        val login = answer("OnPIDCallback", "in") as JSONObject
        assertTrue(login.getBoolean("success"))
        PIDWrapper.fetchUserInfo(unity, "info")
        assertTrue((answer("OnPIDCallback", "info") as JSONObject).getString("responseText").contains("user1@example.com"))
        PIDWrapper.performActionWithFreshTokens(unity, "fresh")
        // The fresh-token answer is expected to carry the same access token that login returned.
        assertEquals(login.getString("accessToken"), (answer("OnPIDCallback", "fresh") as JSONObject).getString("accessToken"))
        PIDWrapper.checkGeoIP(unity, "geo")
        assertEquals("KR", (answer("OnPIDCheckGeoIPCallback", "geo") as JSONObject).getString("countryCode"))
        PIDWrapper.logout(unity, "out")
        assertTrue((answer("OnPIDCallback", "out") as JSONObject).getBoolean("success"))
        assertFalse(MembershipManager.pinkfongId.isLoggedIn)
    }

    @Test
    fun signupAndProfileGoThroughTheWrapperActivity() {
        TestUnity.signIn(101) { PIDWrapper.signup(it, "up") }
        assertTrue((answer("OnPIDCallback", "up") as JSONObject).getBoolean("success"))
        assertEquals("user2@example.com", MembershipManager.pinkfongId.userEmail)
        val wrapper = TestUnity.wrapper(unity) { PIDWrapper.profile(it, "me") }
        // The browser is started asynchronously, so the test waits until a started activity shows
        // up.
        TestDevice.waitFor { shadowOf(wrapper.get()).peekNextStartedActivityForResult() != null }
        val browser = shadowOf(wrapper.get()).nextStartedActivityForResult
        assertEquals(102, browser.requestCode)
        assertTrue(TestDevice.browse(browser.intent.data!!).text.contains("user2@example.com"))
        // Cancelling the browser makes the profile call answer with failure and finishes the
        // wrapper activity.
        shadowOf(wrapper.get()).receiveResult(browser.intent, Activity.RESULT_CANCELED, null)
        assertFalse((answer("OnPIDCallback", "me") as JSONObject).getBoolean("success"))
        assertTrue(wrapper.get().isFinishing)
    }

    @Test
    fun ownedItemsSyncAndRestoreAnswerWithTheAccountsItems() {
        PIDWrapper.syncSDK(unity, "none")
        // With nothing bought, sync answers one entry without an item.
        assertEquals(listOf("null"), items("none"))
        TestPlay.buy("total_subs_month")
        PIDWrapper.syncSDK(unity, "sync")
        // Buying the sku total_subs_month shows up as the item total_subs.
        assertEquals(listOf("total_subs"), items("sync"))
        PIDWrapper.getOwnedItemsFromLocal(unity, "local")
        assertEquals(listOf("total_subs"), items("local"))
        PIDWrapper.getOwnedItemsFromRemote(unity, "remote")
        assertEquals(listOf("total_subs"), items("remote"))
        PIDWrapper.shouldRegistReceipt("regist")
        assertTrue((answer("OnBooleanResultCallback", "regist") as JSONObject).getBoolean("result"))
        PIDWrapper.restoreFromMarket(unity, "restore")
        val receipt = (answer("OnReceiptCallback", "restore") as JSONObject)
            .getJSONObject("receipt_data").getJSONArray("receipts").getJSONObject(0)
        assertEquals("total_subs_month", receipt.getString("iap_id"))
        val play = TestPlay.client(app)
        // With the Play connection ended, restore answers one entry without an item; the finally
        // block reconnects so the client is connected again afterwards.
        play.endConnection()
        try {
            PIDWrapper.restoreFromMarket(unity, "lost")
            assertEquals(listOf("null"), items("lost"))
        } finally { play.startConnection(BillingClientLifecycle.getInstance(app)) }
    }

    @Test
    fun purchasesAnswerWithTheNewItemsAndDeleteConsumesTheItem() {
        PIDWrapper.purchaseInApp(unity, "nc_item_songs", "unpaid")
        // Before payFlows, the billing flow ends without an item, so the answer holds only null.
        assertEquals(listOf("null"), items("unpaid"))
        TestPlay.payFlows(app)
        PIDWrapper.purchaseInSubs(unity, "total_subs_month", "subs")
        assertEquals(listOf("total_subs"), items("subs"))
        PIDWrapper.purchaseInApp(unity, "nc_item_songs", "inapp")
        // Compared as a set, so the order of the two items does not matter.
        assertEquals(setOf("total_subs", "songs"), items("inapp").toSet())
        // The owned-items URL for this account's token is built before the delete, to watch for
        // its removal.
        val kept = "${server.baseUrl}/api/appservice/v1/owned_items/googlemarket/${app.packageName}/" +
            MembershipManager.helper.getRgToken()
        PIDWrapper.deleteInAppAndOwnedItems("nc_item_songs", 0)
        // Deletion is asynchronous; the test waits until the server answers 404 for that URL, and
        // afterwards Play holds only the subscription.
        TestDevice.waitFor { TestDevice.browse(Uri.parse(kept)).status == 404 }
        assertEquals(listOf("total_subs_month"), PlayStore.purchases.map { it.sku })
    }

    @Test
    fun kidsLockAndLogoutPopupAnswerWithTheirResults() {
        PIDWrapper.showKidsLock(unity, "lock")
        shadowOf(Looper.getMainLooper()).idle()
        val lock = ShadowDialog.getLatestDialog() as KidsLock
        fun text(id: Int) = lock.findViewById<TextView>(id).text.toString().toInt()
        val digits = listOf(LockR.id.num0, LockR.id.num1, LockR.id.num2, LockR.id.num3, LockR.id.num4,
            LockR.id.num5, LockR.id.num6, LockR.id.num7, LockR.id.num8, LockR.id.num9)
        // Solves the lock's sum by pressing the digit button at index left + right; for example,
        // operands 3 and 4 press num7. Only sums up to 9 have a button.
        lock.findViewById<View>(digits[text(LockR.id.operand_left) + text(LockR.id.operand_right)]).performClick()
        // Advances one second of main-looper time so that the lock's delayed answer is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue((answer("OnBooleanResultCallback", "lock") as JSONObject).getBoolean("result"))
        TestDevice.login(MembershipManager.pinkfongId)
        PIDWrapper.showLogoutConfirmPopupIfNeed(unity, "logout")
        // A logged-in account makes the popup answer with status 0 and log out.
        assertEquals(0, (answer("OnStatusResult", "logout") as JSONObject).getInt("status"))
        assertFalse(MembershipManager.pinkfongId.isLoggedIn)
    }

    @Test
    fun membershipPageAnswersSyncWhenItReturns() {
        val wrapper = TestUnity.wrapper(unity) { PIDWrapper.startMembershipPage(it) }
        val page = shadowOf(wrapper.get()).nextStartedActivityForResult
        // The membership page is ProductActivity, started with request code 103; its RESULT_OK
        // answers "Sync" and finishes the wrapper.
        assertEquals(103, page.requestCode)
        assertEquals(ProductActivity::class.java.name, page.intent.component!!.className)
        shadowOf(wrapper.get()).receiveResult(page.intent, Activity.RESULT_OK, null)
        assertEquals("Sync", TestUnity.next("OnPurchaseSyncCallback"))
        assertTrue(wrapper.get().isFinishing)
    }

    @Test
    fun moreAppsClosedFinishesTheWrapperOrOpensTheMembershipPage() {
        // Opens the more-apps page through the wrapper and hands the link to its WebView client as
        // if the page had navigated there.
        fun open(link: String) = TestUnity.wrapper(unity) { PIDWrapper.moveMoreApps(it) }.get().also {
            val web = it.findViewById<WebView>(MoreR.id.moreapps_web)
            web.webViewClient.shouldOverrideUrlLoading(web, link)
        }
        assertTrue(open("moreapps://close").isFinishing)
        // The membership link starts ProductActivity with request code 104, and the wrapper stays
        // open.
        val asked = open("moreapps://membership")
        val page = shadowOf(asked).nextStartedActivityForResult
        assertEquals(104, page.requestCode)
        assertEquals(ProductActivity::class.java.name, page.intent.component!!.className)
        assertFalse(asked.isFinishing)
    }
}
