/*
 * Runs the membership product page end to end under Robolectric, once for each Config.Server
 * value, against an HTTP server from StandInServer and the Play Billing hooks in TestPlay. Each
 * test calls open(), which sets up MembershipManager in test mode aimed at that server, starts the
 * page from a plain caller activity, builds the started intent as a real activity and waits until
 * the list has left its loading row. Helpers then read texts, list rows and dialogs, answer the
 * KidsLock parent gate by its sum and step the main looper; tearDown clears purchases, restores
 * the billing client that payFlows swapped and closes the server.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PlayStore
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.TestDevice
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.TestPlay
import kr.co.sysavan.standin.StandInServer
import kr.co.sysavan.standin.reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The product page of each server, opened as a caller opens it, against the stand-in servers. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ProductPageTest(private val kind: Config.Server) {
    /**
     * Supplies every Config.Server value as a separate run, named after the value, so a failure
     * shows which server it was.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun servers() = Config.Server.values().map { arrayOf<Any>(it) }
    }

    /**
     * Every media file reports a duration of 100 and no preparation delay, so any sound the page
     * plays can be prepared under Robolectric.
     */
    init { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } }
    /**
     * A fresh server for each test instance; tearDown closes it.
     */
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The caller only records what startMembershipPage launches; the page itself is built later
     * from that intent.
     */
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Set by open(); every view helper reads through it, so each test must call open() before
     * touching the page.
     */
    private lateinit var page: ActivityController<out Activity>
    private val interactive = kind == Config.Server.Interactive

    @Before
    fun setUp() {
        // Device setup the page relies on; the process lifecycle owner is started by its content
        // provider, which Robolectric runs only when asked here.
        TestDevice.installBrowser()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    @After
    fun tearDown() {
        // Reset before closing, so the next test starts with no purchases and the app's own
        // billing client.
        TestPlay.reset(app)
        server.close()
    }

    /** The membership server refuses to register receipts from now on. */
    private fun registerFails() = server.route("/api/iapreceipt/v1/register_iapreceipts/*/*") { it.reply(500, "{}") }

    /** Starts the app's membership for [kind], opens the page as a caller does and waits for it to load. */
    private fun open(vertical: Boolean = false) {
        TestDevice.freshStart()
        // setTest and setTestUrl aim the manager at this test's server; the vertical option is
        // used only by the orientation check.
        MembershipManager.init(app, Config.newBuilder().setServer(kind).setTest(true).setTestUrl(server.baseUrl)
            .apply { if (vertical) setScreenVertical() }.build())
        MembershipManager.startMembershipPage(caller)
        // The page is started for result; the plain nextStartedActivity call also consumes the
        // matching entry in the started-activity list, so later checks on the caller start empty.
        val started = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).nextStartedActivity
        // The page is expected to be started with request code 8224; the login test expects the
        // same code.
        assertEquals(8224, started.requestCode)
        @Suppress("UNCHECKED_CAST")
        page = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
        // Loading is over once row 0 is no longer the loading row; it may then be a product or a
        // failed placeholder.
        waitFor { list().adapter!!.getItemViewType(0) != BaseProductListAdapter.LOADING_TYPE }
    }

    private fun <T : View> view(id: Int): T = page.get().findViewById(id)
    private fun list() = view<RecyclerView>(R.id.product_list)
    /**
     * Advances the main looper by 100 ms, letting posted work and short delays run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * Polls through TestDevice.waitFor, idling the looper before each check so the page can
     * progress between checks.
     */
    private fun waitFor(done: () -> Boolean) = TestDevice.waitFor { idle(); done() }

    /** Every text on the page, the list's items included. */
    private fun texts(v: View = page.get().window.decorView): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Measures and lays out the list at a fixed 2000 by 1000 so the RecyclerView binds its view
     * holders; without this layout pass findViewHolderForAdapterPosition finds nothing.
     */
    private fun item(row: Int): View {
        list().measure(0, 0)
        list().layout(0, 0, 2000, 1000)
        return list().findViewHolderForAdapterPosition(row)!!.itemView
    }
    private fun priceButton(row: Int): View = item(row).findViewById(R.id.purchase_btn)
    private fun stamp(row: Int): ImageView = item(row).findViewById(R.id.stamp)

    /** The dialog on screen and its message. */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Runs [action] and waits until the page has loaded its products again. */
    private fun reloading(action: () -> Unit) {
        // Finds the page's view model by replacing ProductActivity with ProductViewModelImpl in
        // the activity class name, then counts productList emissions.
        @Suppress("UNCHECKED_CAST")
        val model = ViewModelProvider(page.get() as ViewModelStoreOwner)[
            Class.forName(page.get().javaClass.name.replace("ProductActivity", "ProductViewModelImpl")) as Class<ViewModel>]
        var loads = 0
        val count = Observer<Any?> { loads++ }
        (model as ProductViewModel<*>).productList.observeForever(count)
        // observeForever delivers the current value at once, so the count is zeroed after
        // subscribing and only loads that follow the action count.
        loads = 0
        action()
        waitFor { loads > 0 }
        // Removes the counter so the model keeps no observer after the wait.
        model.productList.removeObserver(count)
    }

    /**
     * True if a toast with that string has been shown since the last toast reset.
     */
    private fun toasted(id: Int) = ShadowToast.showedToast(app.getString(id))

    /** Answers the parent gate that is on screen. */
    private fun passParentGate() {
        // Idles first so the gate dialog is on screen.
        idle()
        val lock = ShadowDialog.getLatestDialog() as KidsLock
        val digit = { id: Int -> lock.findViewById<TextView>(id).text.toString().toInt() }
        // The gate asks for the sum of two operands and is answered by tapping the digit key at
        // that index, so this works only while the sum is 0 to 9.
        val answer = digit(kr.co.sysavan.kidslock.R.id.operand_left) + digit(kr.co.sysavan.kidslock.R.id.operand_right)
        lock.findViewById<View>(listOf(kr.co.sysavan.kidslock.R.id.num0, kr.co.sysavan.kidslock.R.id.num1,
            kr.co.sysavan.kidslock.R.id.num2, kr.co.sysavan.kidslock.R.id.num3, kr.co.sysavan.kidslock.R.id.num4,
            kr.co.sysavan.kidslock.R.id.num5, kr.co.sysavan.kidslock.R.id.num6, kr.co.sysavan.kidslock.R.id.num7,
            kr.co.sysavan.kidslock.R.id.num8, kr.co.sysavan.kidslock.R.id.num9)[answer]).performClick()
        // Waits a full second, longer than idle(), so whatever the gate runs after a right answer
        // has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    @Test
    fun pageShowsProductsWithStorePricesBannerAndNotices() {
        // Interactive opens in landscape by default; the other servers open with setScreenVertical
        // and must come out in portrait.
        open(vertical = !interactive)
        assertEquals(if (interactive) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.get().requestedOrientation)
        val shown = texts()
        // Product titles, store prices, banner and notice all appear as texts; $59.88 equals
        // twelve times the monthly $4.99.
        assertTrue(shown.toString(), shown.containsAll(listOf("All access (monthly)", "\$4.99 / month",
            "All access (yearly)", "\$39.99 / year", "\$59.88", "Welcome", "One membership opens every app.")))
        // Neither the notice background nor the progress overlay stays visible once loading is
        // done.
        assertEquals(View.GONE, view<View>(R.id.notice_bg).visibility)
        assertEquals(View.GONE, view<View>(R.id.progress).visibility)
    }

    @Test
    fun pageThatCannotLoadShowsFailedPlaceholdersAndTheDefaultNotice() {
        // A 500 on the product list leaves three failed placeholder rows and the default notice
        // title, on every server.
        server.route("/api/v1/products") { it.reply(500, "{}") }
        open()
        assertEquals(List(3) { BaseProductListAdapter.FAILED_PRODUCT_TYPE },
            List(list().adapter!!.itemCount) { list().adapter!!.getItemViewType(it) })
        assertTrue(texts().contains(app.getString(R.string.default_notice_title_1_for_interactive)))
    }

    @Test
    fun backClosesThePage() {
        open()
        view<View>(R.id.back).performClick()
        assertTrue(page.get().isFinishing)
        // Back must finish the page with result code 103.
        assertEquals(103, shadowOf(page.get()).resultCode)
    }

    @Test
    fun recreatedPageKeepsOneProductList() {
        open()
        // After recreation the restored fragment must be reused, not joined by a second one tagged
        // product_fragment.
        page.recreate()
        idle()
        assertEquals(1, (page.get() as FragmentActivity).supportFragmentManager.fragments.count { it.tag == "product_fragment" })
    }

    @Test
    fun restoreSyncsUnderTheProgressOverlayAndToastsTheResult() {
        open()
        // The overlay shows while the restore runs and hides when it ends.
        view<View>(R.id.restore_btn).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.progress).visibility)
        waitFor { view<View>(R.id.progress).visibility == View.GONE }
        assertTrue(toasted(R.string.restore_all_success))

        // Second round: a purchase now exists and the server refuses to register receipts, so the
        // restore reports failure.
        TestPlay.buy("total_subs_month")
        registerFails()
        view<View>(R.id.restore_btn).performClick()
        waitFor { toasted(R.string.restore_all_fail) }
    }

    @Test
    fun linksPassTheParentGateThenOpenTheirPageInATab() {
        // Each link's view id paired with the URL string it must open; the set differs by server.
        val links = if (interactive) listOf(R.id.pinkfong_service_tos to R.string.pinkfong_total_service_tos_url,
            R.id.pinkfong_app_tos to R.string.interactive_app_tos_url, R.id.privacy_tos to R.string.privacy_tos_url)
        else listOf(R.id.tos_btn to R.string.pinkfongtv_notice_url,
            R.id.pinkfong_service_tos to R.string.pinkfong_total_service_tos_url, R.id.pinkfongtv_tos to R.string.pinkfongtv_tos_url,
            R.id.privacy_tos to R.string.privacy_tos_url, R.id.pinkfong_store_img to R.string.pinkfong_store_url)
        open()
        for ((id, url) in links) {
            view<View>(id).performClick()
            // Nothing starts before the parent gate is answered.
            assertNull(shadowOf(page.get()).peekNextStartedActivity())
            passParentGate()
            // The page launches CustomTabWebActivity, which must pass an ACTION_VIEW of the URL on
            // and finish itself.
            val tab = Robolectric.buildActivity(CustomTabWebActivity::class.java, shadowOf(page.get()).nextStartedActivity).setup()
            val opened = shadowOf(tab.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(app.getString(url), opened.dataString)
            assertTrue(tab.get().isFinishing)
        }
    }

    @Test
    fun priceButtonBuysThroughTheParentGate() {
        open()
        // Logged in first, so the tap goes straight to the parent gate without a login dialog.
        TestDevice.login(MembershipManager.pinkfongId)
        // From here the app's billing flows end paid, through TestPlay.
        TestPlay.payFlows(app)
        priceButton(0).performClick()
        idle()
        // The tap alone buys nothing until the gate is passed.
        assertTrue(PlayStore.purchases.isEmpty())
        passParentGate()
        waitFor { stamp(0).visibility == View.VISIBLE }
        // The subscribed stamp appears on the first row once the purchase has gone through.
        assertEquals(R.drawable.stamp_subscribed, shadowOf(stamp(0).drawable).createdFromResId)
        assertEquals(listOf("total_subs_month"), PlayStore.purchases.map { it.sku })
    }

    @Test
    fun statusDialogBuysThroughTheParentGateOrCancels() {
        // Replaces the product list with a single product whose purchase_status is
        // duplicate_subscribe, so the price tap opens that status dialog.
        server.route("/api/v1/products") {
            it.reply(200, """{"result": true, "data": {"top_banner_img": {"image_id": "b", "small": "", "medium": "", "large": ""},
                "notices": [], "products": [{"display_id": "1", "product_id": "total_subs", "status": "live", "level": "standard",
                "title": "All access (monthly)", "inapp": {"inapp_id": "total_subs_month"}, "seq": 1, "type": "total-subs",
                "purchase_status": "duplicate_subscribe"}]}}""")
        }
        open()
        TestPlay.payFlows(app)
        priceButton(0).performClick()
        idle()
        assertEquals(app.getString(R.string.duplicate_subscribe), message())
        // The negative button closes the dialog and buys nothing.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(!dialog().isShowing && PlayStore.purchases.isEmpty())

        priceButton(0).performClick()
        idle()
        // The positive button leads on to the parent gate and the paid flow, giving exactly one
        // purchase.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        passParentGate()
        waitFor { PlayStore.purchases.isNotEmpty() }
        assertEquals("total_subs_month", PlayStore.purchases.single().sku)
    }

    @Test
    fun loggedOutBuyerLogsInAndThenBuys() {
        // Not logged in, so the first tap asks to log in before buying.
        open()
        TestPlay.payFlows(app)
        priceButton(0).performClick()
        idle()
        assertEquals(app.getString(R.string.require_login_when_purchase_subs), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The login activity may start after a delay, so wait until it is recorded.
        waitFor { shadowOf(page.get()).peekNextStartedActivityForResult() != null }
        val login = shadowOf(page.get()).nextStartedActivityForResult
        // Started with the same request code the page itself was started with.
        assertEquals(8224, login.requestCode)
        // The device runs the sign-in that the page started, and hands its result back to the page.
        val result = TestDevice.signInFlow { it.startActivityForResult(login.intent, TestDevice.REQUEST_CODE) }
        shadowOf(page.get()).callOnActivityResult(login.requestCode, result.resultCode, result.resultData)
        // Once the sign-in result is in, the page goes on with the purchase and shows the parent
        // gate.
        waitFor { ShadowDialog.getLatestDialog() is KidsLock }
        passParentGate()
        waitFor { stamp(0).visibility == View.VISIBLE }
        assertEquals(listOf("total_subs_month"), PlayStore.purchases.map { it.sku })
    }

    @Test
    fun serverErrorsOfferRetryAndGiveUpAfterTheFifthTry() {
        // Receipts are refused from the start, so every attempt to register the purchase ends in
        // an error dialog.
        registerFails()
        open()
        TestDevice.login(MembershipManager.pinkfongId)
        TestPlay.payFlows(app)
        priceButton(0).performClick()
        passParentGate()
        var retries = 0
        while (true) {
            // Each round waits for the overlay to go and a dialog to appear; the retry-over
            // message ends the loop.
            waitFor { view<View>(R.id.progress).visibility == View.GONE && ShadowDialog.getLatestDialog() is AlertDialog }
            if (message() == app.getString(R.string.membership_http_retry_over)) break
            val retry = dialog().getButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals(app.getString(R.string.membership_retry), retry.text)
            // Reset before the click so the next round reads the new dialog, not this one.
            ShadowDialog.reset()
            retry.performClick()
            retries++
        }
        // Exactly five retries are offered before the retry-over message.
        assertEquals(5, retries)
    }

    @Test
    fun elevenTapsOpenTheHiddenPageAndBackReturnsToTheList() {
        // Bought before opening so the hidden page has an item to list: an nc-item for
        // interactive, the monthly subscription otherwise.
        TestPlay.buy(if (interactive) "nc_item_songs" else "total_subs_month")
        open()
        // Ten taps are not enough; the switch appears only with the eleventh, which also reloads
        // the product list.
        repeat(10) { view<View>(R.id.hidden_area).performClick() }
        assertNull(page.get().findViewById(R.id.pre_live_switch))
        reloading { view<View>(R.id.hidden_area).performClick() }

        view<Switch>(R.id.pre_live_switch).performClick()
        assertTrue(MembershipManager.helper.isPreLiveMode())
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        view<View>(R.id.rg_token).performClick()
        // The rg token button copies that token to the clipboard.
        assertEquals(MembershipManager.helper.getRgToken(), clipboard.primaryClip!!.getItemAt(0).text)
        TestDevice.login(MembershipManager.pinkfongId)
        view<View>(R.id.access_token).performClick()
        // The access token is copied only after the login, so wait until a clip labelled
        // access_token appears.
        waitFor { clipboard.primaryClip!!.description.label.toString() == "access_token" }
        assertEquals(MembershipManager.pinkfongId.authState.accessToken, clipboard.primaryClip!!.getItemAt(0).text)
        // The clip is flagged sensitive and the toast does not show the token itself.
        assertTrue(clipboard.primaryClip!!.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertFalse(ShadowToast.getTextOfLatestToast().contains(MembershipManager.pinkfongId.authState.accessToken!!))

        // Back from the hidden page reloads the product list, which shows the products again.
        reloading { page.get().onBackPressed() }
        assertTrue(texts().contains("All access (monthly)"))

        // Back on the hidden page, now in pre-live mode: interactive lists its nc-items to delete, ptv its legacy skus to buy.
        repeat(10) { view<View>(R.id.hidden_area).performClick() }
        reloading { view<View>(R.id.hidden_area).performClick() }
        // Taps the first row of whichever list this server shows.
        val rows = view<RecyclerView>(if (interactive) R.id.nc_item_list else R.id.legacy_list)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        if (interactive) {
            assertEquals("nc_item_songs", texts(rows).first())
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Confirming deletes the nc-item from the store, leaving no purchases.
            waitFor { PlayStore.purchases.isEmpty() }
        } else {
            // The store sells no legacy sku any more: the purchase is refused as unavailable.
            assertEquals(View.VISIBLE, view<View>(R.id.progress).visibility)
            waitFor { toasted(R.string.membership_item_unavailable) }
        }
    }
}
