package kr.co.sysavan.unitywrapper

import android.app.Activity
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.util.logging.Level
import java.util.logging.Logger
import kr.co.sysavan.pinkfongid.TestDevice
import kr.co.sysavan.standin.StandInServer
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: what a Unity game does with the wrapper, and no more, against the local stand-in
 * servers, with the device's part (the test JVM trusts the stand-in's certificate; TestDevice is a
 * browser app that follows the login page to the redirect; the app's lifecycle provider starts). The UnityPlayer stand-in prints each
 * message the game object receives. Not part of `mvn test`: run `mvn -B test -Dtest=UnityExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    private val httpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { level = Level.WARNING } // left out

    @Test
    fun play() {
        StandInServer.start().use { server ->
            TestDevice.installBrowser()
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java) // started with the app
            val unity = Robolectric.buildActivity(Activity::class.java).setup().get()
            PIDWrapper.setupSDK(unity, "", 1, 10, true, server.baseUrl)
            PIDWrapper.checkGeoIP(unity, "geo")
            TestUnity.next("OnPIDCheckGeoIPCallback")
            TestUnity.signIn(100) { PIDWrapper.login(it, "login") }
            TestUnity.next("OnPIDCallback")
            PIDWrapper.fetchUserInfo(unity, "user")
            TestUnity.next("OnPIDCallback")
            PIDWrapper.syncSDK(unity, "sync")
            TestUnity.next("OnMembershipCallback")
            PIDWrapper.purchaseInSubs(unity, "total_subs_month", "buy")
            TestUnity.next("OnMembershipCallback")
        }
    }
}
