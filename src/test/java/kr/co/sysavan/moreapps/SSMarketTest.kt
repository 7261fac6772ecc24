/*
 * Checks under Robolectric how SSMarket picks an app store for a context and how launchMarket
 * builds and starts the store intent. findMarket is tested in order of precedence: with nothing to
 * go on it yields GOOGLEPLAY, a particular package name yields SAMSUNG, and a "market" meta-data
 * entry in that package's installed ApplicationInfo overrides the name rule. The launch tests read
 * the started intent back from the shadow application. The Amazon test turns on activity checking,
 * so a start succeeds only when the shadow package manager holds an activity whose filter matches.
 */
package kr.co.sysavan.moreapps

import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSMarketTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow package manager lets tests install packages and add activities with intent
     * filters that later resolutions see.
     */
    private val pm = shadowOf(app.packageManager)

    /**
     * Changes only the package name that findMarket sees; every other call, the package manager
     * included, goes to the shared test application, so a package installed under that name later
     * changes the answer.
     */
    private fun appNamed(name: String) = object : ContextWrapper(app) {
        override fun getPackageName() = name
    }

    @Test
    fun findMarketTakesMetaDataThenPackageNameThenGooglePlay() {
        // The test application carries no "market" meta-data and its name matches no rule, so this
        // is the fallback.
        assertEquals(SSMarket.MARKET.GOOGLEPLAY, SSMarket.findMarket(app))
        val name = "kr.co.sysavan.game_android_ssapps"
        assertEquals(SSMarket.MARKET.SAMSUNG, SSMarket.findMarket(appNamed(name)))
        pm.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                metaData = Bundle().apply { putString("market", "Amazon") }
            }
        })
        // The meta-data value now wins over the package-name rule that gave SAMSUNG two steps
        // earlier.
        assertEquals(SSMarket.MARKET.AMAZON, SSMarket.findMarket(appNamed(name)))
    }

    @Test
    fun googlePlayOpensTheMarketPageWithTheReferrer() {
        assertTrue(SSMarket.launchMarket(app, SSMarket.MARKET.GOOGLEPLAY, "com.example.game", true, false))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The whole referrer parameter is encoded once as a value, so the '=' inside it arrives as
        // %3D.
        assertEquals("market://details?id=com.example.game&referrer=" + Uri.encode("utm_source=app_pinkfongid.membership"), intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun amazonOpensItsStoreElseTheWebPageWhenAsked() {
        // With checking on, startActivity throws when no activity resolves, which lets
        // launchMarket detect that the store app is missing.
        shadowOf(app).checkActivities(true)
        pm.addActivityIfNotPresent(ComponentName("com.example.browser", "Browser"))
        pm.addIntentFilterForActivity(ComponentName("com.example.browser", "Browser"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })

        // Nothing handles the store's own scheme and the last argument is false, so launchMarket
        // returns false and no activity is recorded.
        assertFalse(SSMarket.launchMarket(app, SSMarket.MARKET.AMAZON, "com.example.game", true, false))
        assertNull(shadowOf(app).nextStartedActivity)
        // With the last argument true it falls back to the https store page, which the browser
        // registered above can open.
        assertTrue(SSMarket.launchMarket(app, SSMarket.MARKET.AMAZON, "com.example.game", true, true))
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.example.game", shadowOf(app).nextStartedActivity.dataString)

        pm.addActivityIfNotPresent(ComponentName("com.example.store", "Store"))
        pm.addIntentFilterForActivity(ComponentName("com.example.store", "Store"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("amzn") })
        // Once an activity takes the amzn scheme, the store link is chosen over the web page even
        // though the fallback is allowed.
        assertTrue(SSMarket.launchMarket(app, SSMarket.MARKET.AMAZON, "B00EXAMPLE", true, true))
        assertEquals("amzn://apps/android?asin=B00EXAMPLE", shadowOf(app).nextStartedActivity.dataString)
    }
}
