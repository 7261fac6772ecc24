package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.TestDevice
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.standin.StandInServer
import kr.co.sysavan.standin.reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The product page of both servers, opened as a caller opens it, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class ProductPageTest {
    init { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } }
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var page: ActivityController<out Activity>
    private val servers = listOf(Config.Server.Interactive, Config.Server.Pinkfongtv)

    @Before
    fun setUp() {
        TestDevice.installBrowser()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    @After
    fun tearDown() = server.close()

    /** Starts the app's membership afresh for [kind], opens the page as a caller does and waits for it to load. */
    private fun open(kind: Config.Server, config: Config.Builder.() -> Unit = {}) {
        PinkfongID::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        MembershipManager::class.java.getDeclaredField("initializer").apply { isAccessible = true }.set(null, null)
        MembershipManager.init(app, Config.newBuilder().setServer(kind).setTest(true).setTestUrl(server.baseUrl).apply(config).build())
        MembershipManager.startMembershipPage(caller)
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(8224, started.requestCode)
        @Suppress("UNCHECKED_CAST")
        page = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
        waitFor { list().adapter!!.getItemViewType(0) != BaseProductListAdapter.LOADING_TYPE }
    }

    private fun <T : View> view(id: Int): T = page.get().findViewById(id)
    private fun list() = view<RecyclerView>(R.id.product_list)
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun waitFor(done: () -> Boolean) = TestDevice.waitFor { idle(); done() }

    /** Every text on the page, the list's items included. */
    private fun texts(v: View = page.get().window.decorView): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun toasted(id: Int) = ShadowToast.showedToast(app.getString(id))

    /** Answers the parent gate that is on screen. */
    private fun passParentGate() {
        val lock = ShadowDialog.getLatestDialog() as KidsLock
        val digit = { id: Int -> lock.findViewById<TextView>(id).text.toString().toInt() }
        val answer = digit(kr.co.sysavan.kidslock.R.id.operand_left) + digit(kr.co.sysavan.kidslock.R.id.operand_right)
        lock.findViewById<View>(listOf(kr.co.sysavan.kidslock.R.id.num0, kr.co.sysavan.kidslock.R.id.num1,
            kr.co.sysavan.kidslock.R.id.num2, kr.co.sysavan.kidslock.R.id.num3, kr.co.sysavan.kidslock.R.id.num4,
            kr.co.sysavan.kidslock.R.id.num5, kr.co.sysavan.kidslock.R.id.num6, kr.co.sysavan.kidslock.R.id.num7,
            kr.co.sysavan.kidslock.R.id.num8, kr.co.sysavan.kidslock.R.id.num9)[answer]).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    @Test
    fun pageShowsProductsWithStorePricesBannerAndNotices() {
        for (kind in servers) {
            open(kind) { if (kind == Config.Server.Pinkfongtv) setScreenVertical() }
            assertEquals(if (kind == Config.Server.Pinkfongtv) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.get().requestedOrientation)
            val shown = texts()
            assertTrue(shown.toString(), shown.containsAll(listOf("All access (monthly)", "\$4.99 / month",
                "All access (yearly)", "\$39.99 / year", "\$59.88", "Welcome", "One membership opens every app.")))
            assertEquals(View.GONE, view<View>(R.id.notice_bg).visibility)
            assertEquals(View.GONE, view<View>(R.id.progress).visibility)
            page.pause().stop().destroy()
        }
    }

    @Test
    fun pageThatCannotLoadShowsFailedPlaceholdersAndTheDefaultNotice() {
        server.route("/api/v1/products") { it.reply(500, "{}") }
        for (kind in servers) {
            open(kind)
            assertEquals(List(3) { BaseProductListAdapter.FAILED_PRODUCT_TYPE },
                List(list().adapter!!.itemCount) { list().adapter!!.getItemViewType(it) })
            assertTrue(texts().contains(app.getString(R.string.default_notice_title_1_for_interactive)))
        }
    }
}
