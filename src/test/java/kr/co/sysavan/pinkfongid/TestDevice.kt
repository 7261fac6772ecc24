package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.standin.StandInServer
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSigningInfo
import java.net.HttpURLConnection
import java.net.URL

/**
 * The device's part in tests of the sign-in SDK and of what builds on it: a browser app known to
 * the package manager, the browser following URLs to the stand-in server and handing the sign-in
 * redirect back to the app, the main looper that the SDK's callbacks run on, and other apps of the
 * company with their signatures and content providers.
 *
 * A test with a signed-in user: `val server = StandInServer.start()`,
 * `val pid = TestDevice.signInSdk(server)`, `TestDevice.login(pid)`; `server.close()` at the end.
 */
object TestDevice {
    const val BROWSER = "org.example.browser"
    const val REQUEST_CODE = 7
    /** This app's signing certificate; another app signed with it passes the same-signer check. */
    const val SIGNER = "0a0a"

    /** What the browser shows: the page it ends on, or the app link it hands over. */
    class Page(val status: Int, val text: String, val appLink: Uri?)

    /** Installs the browser and starts the app's PinkfongID afresh against [server]. */
    fun signInSdk(server: StandInServer): PinkfongID {
        installBrowser()
        // As in a newly started app process: no PinkfongID yet.
        PinkfongID::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        val config = PinkfongIDConfig.createInstanceForTest(app)
        config.setBaseUrl(server.baseUrl)
        return PinkfongID.getInstance(app).apply { initialize(config) }
    }

    /** A fresh start of the app's process: no PinkfongID or MembershipManager left from an earlier test. */
    fun freshStart() {
        PinkfongID::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        MembershipManager::class.java.getDeclaredField("initializer").apply { isAccessible = true }.set(null, null)
    }

    fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Installed apps are signed; this app is a browser too (PIDLocalWebBrowser).
        signThisApp()
        pm.installPackage(PackageInfo().apply {
            packageName = BROWSER
            versionName = "1.0"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0b0e"))
            applicationInfo = ApplicationInfo().apply { packageName = BROWSER }
        })
        val activity = ComponentName(BROWSER, "$BROWSER.BrowserActivity")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
            priority = 1 // the device's default browser
        })
    }

    /** Signs the stand-in's browser account in through the app's login flow. */
    fun login(pid: PinkfongID): PinkfongIDCallbackResult {
        val result = signInFlow { pid.login(it, REQUEST_CODE) }
        return PinkfongIDCallbackResult.fromOnActivityResult(result.resultCode, result.resultData)
    }

    /**
     * Starts a sign-in from an app screen with [start] and plays the device until the SDK's
     * activity returns its result. [handBack] is what the browser does with the app link it ends
     * on: the link it hands to the app, or null when the user closes the browser instead.
     */
    fun signInFlow(handBack: (Uri) -> Uri? = { it }, requestCode: Int = REQUEST_CODE, start: (Activity) -> Unit): Instrumentation.ActivityResult {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(caller)
        waitFor { shadowOf(caller).peekNextStartedActivityForResult() != null }
        val forResult = shadowOf(caller).nextStartedActivityForResult
        assertEquals(requestCode, forResult.requestCode)
        val pid = Robolectric.buildActivity(PIDManagementActivity::class.java, forResult.intent).setup()
        val management = Robolectric.buildActivity(
            AuthorizationManagementActivity::class.java, nextStarted()).setup()
        val browserIntent = nextStarted()
        assertEquals(BROWSER, browserIntent.`package`)
        pid.pause().stop()
        management.pause().stop()

        val link = browse(browserIntent.data!!).appLink?.let(handBack)
        if (link != null) {
            val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
            val app = RuntimeEnvironment.getApplication()
            view.component = app.packageManager.resolveActivity(view, 0)!!.activityInfo
                .let { ComponentName(it.packageName, it.name) }
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(view.component!!.className) as Class<Activity>, view).create()
            management.newIntent(nextStarted())
        }
        management.restart().resume()
        pid.newIntent(nextStarted()).restart().resume()
        waitFor { pid.get().isFinishing }
        // Forget the activity starts of the flow, so that a test sees only those that follow.
        while (shadowOf(caller).nextStartedActivityForResult != null || shadowOf(caller).nextStartedActivity != null) Unit
        return Instrumentation.ActivityResult(shadowOf(pid.get()).resultCode, shadowOf(pid.get()).resultIntent)
    }

    /** The browser opens [url] and follows redirects until it reaches a page or an app link. */
    fun browse(url: Uri): Page {
        var next = url.toString()
        while (true) {
            val connection = URL(next).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            if (status / 100 != 3 || location == null) {
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                return Page(status, stream.bufferedReader().readText(), null)
            }
            if (!location.startsWith("http")) return Page(status, "", Uri.parse(location))
            next = location
        }
    }

    /** Runs the main looper until [done] holds; the SDK's callbacks and AppAuth's replies land there. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Calls [call] with a callback and waits for what it is given. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        waitFor { result != null }
        return result!!
    }

    /** Makes [signature] the signing certificate of the installed package [info]. */
    fun sign(info: PackageInfo, signature: String) {
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature(signature))
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(info.signatures) }
    }

    /** Signs the app under test with [SIGNER]. */
    fun signThisApp() {
        val app = RuntimeEnvironment.getApplication()
        sign(shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName), SIGNER)
    }

    /**
     * A second app on the device, installed as [packageName] and signed with [signature]. As a
     * context it is that app: its package name and its own preferences.
     */
    class OtherApp(private val pkg: String, signature: String) : ContextWrapper(RuntimeEnvironment.getApplication()) {
        private val pm = shadowOf(baseContext.packageManager)

        init {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
                sign(this, signature)
            })
        }

        override fun getPackageName() = pkg
        override fun getApplicationContext() = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$pkg:$name", mode)

        /** Serves [provider] at <package>.[suffix] and declares a marker activity for [actions]. */
        fun serve(suffix: String, provider: ContentProvider, vararg actions: String) {
            val marker = ComponentName(pkg, "$pkg.Filter$suffix")
            pm.addActivityIfNotPresent(marker)
            actions.forEach { pm.addIntentFilterForActivity(marker, IntentFilter(it)) }
            provider.attachInfo(this, ProviderInfo().apply { authority = "$pkg.$suffix"; exported = true })
            ShadowContentResolver.registerProviderInternal("$pkg.$suffix", provider)
        }
    }

    private fun nextStarted(): Intent =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
}
