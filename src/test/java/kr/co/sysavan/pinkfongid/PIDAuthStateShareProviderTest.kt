/*
 * Tests the key-value store that apps signed with one certificate share through
 * PIDAuthStateShareProvider. The constructor signs this app with TestDevice.SIGNER, so each app
 * created by app() passes or fails the same-signer check by its signer argument. setSharedValue
 * and getSharedValue act on the store of whichever context they are given; OtherApp contexts keep
 * their own preferences and serve their own provider, so values move between apps only through the
 * providers. The provider answers only a caller that shares the signer. The last test drives
 * PinkfongID's login and sync against a StandInServer to show sign-in state travelling both ways.
 */
package kr.co.sysavan.pinkfongid

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import kr.co.sysavan.pinkfongid.PIDAuthStateShareProvider.getSharedValue
import kr.co.sysavan.pinkfongid.PIDAuthStateShareProvider.setSharedValue
import kr.co.sysavan.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class PIDAuthStateShareProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This app's own provider; a query on any other path returns null, as the first test checks.
     */
    private val ownUri = Uri.parse("content://${context.packageName}.pidassp/keyvalue_v1")

    init {
        // JUnit builds a new instance per test, so every test starts with this app signed.
        TestDevice.signThisApp()
    }

    /**
     * Installs a package with the given signer, registers a new provider at "<package>.pidassp"
     * and adds a marker activity that filters the action, so the app shows up when activities for
     * that action are looked up.
     */
    private fun app(packageName: String, signer: String = TestDevice.SIGNER) = TestDevice.OtherApp(packageName, signer)
        .apply { serve("pidassp", PIDAuthStateShareProvider.SSContentProviderImpl(), "kr.co.sysavan.action.PIDASSP") }

    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply {
        // Longs stay Long and all else is stored as its string, so an update time of 100L keeps
        // its numeric type.
        pairs.forEach { (k, v) -> if (v is Long) put(k, v) else put(k, v.toString()) }
    }

    private fun email(context: Context) = getSharedValue(context, "EMAIL", "")

    /**
     * Reads columns 0 and 1 of each row as key and value; the sequence ends at the first null,
     * past the last row, and use closes the cursor.
     */
    private fun Cursor.toMap() = use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toMap() }

    @Test
    fun sharedValuesKeepTheirTypesAndGetAnUpdateTime() {
        setSharedValue(context, ContentValues().apply { put("s", "x"); put("l", 5L); put("i", 3); put("f", 1.5f) }, true)
        assertEquals("x", getSharedValue(context, "s", ""))
        assertEquals(5L, getSharedValue(context, "l", 0L))
        // An Int written as 3 reads back as the Long 3L when asked for with a Long default.
        assertEquals(3L, getSharedValue(context, "i", 0L))
        assertEquals(1.5f, getSharedValue(context, "f", 0f))
        // A write with true as its third argument leaves a positive __UPDATE_TIME__ beside the
        // values.
        assertTrue(getSharedValue(context, "__UPDATE_TIME__", 0L) > 0)
        assertEquals("none", getSharedValue(context, "missing", "none"))
    }

    @Test
    fun providerServesATrustedCallerAndNobodyElse() {
        // An accepted insert returns the same URI.
        assertEquals(ownUri, context.contentResolver.insert(ownUri, values("EMAIL" to "a@example.com")))
        assertEquals("a@example.com", context.contentResolver.query(ownUri, null, null, null, null)!!.toMap()["EMAIL"])
        assertNull(context.contentResolver.query(ownUri.buildUpon().path("other").build(), null, null, null, null))

        app("org.example.stranger", signer = "0c0d")
        // Maps uid 4242 to the stranger's package, and the next line makes the provider see that
        // uid as its caller.
        shadowOf(context.packageManager).setNameForUid(4242, "org.example.stranger")
        ShadowBinder.setCallingUid(4242)
        assertNull(context.contentResolver.query(ownUri, null, null, null, null))
        assertNull(context.contentResolver.insert(ownUri, values("EMAIL" to "forged@example.com")))
        // The refused insert left the stored email unchanged.
        assertEquals("a@example.com", email(context))
    }

    @Test
    fun queryPreferAndUpdateToAllReachTrustedAppsOnly() {
        val older = app("org.example.older")
        val newer = app("org.example.newer")
        val stranger = app("org.example.stranger", signer = "0c0d")
        // Each app gets its own update time: 100, 200 and 300.
        setSharedValue(older, values("EMAIL" to "older@example.com", "__UPDATE_TIME__" to 100L), false)
        setSharedValue(newer, values("EMAIL" to "newer@example.com", "__UPDATE_TIME__" to 200L), false)
        setSharedValue(stranger, values("EMAIL" to "stranger@example.com", "__UPDATE_TIME__" to 300L), false)
        // The newer app wins on update time; the stranger's later 300 is passed over because its
        // signer differs.
        assertEquals("newer@example.com", PIDAuthStateShareProvider.queryPrefer(context)!!.getAsString("EMAIL"))

        // Only the two same-signer apps receive the write; the stranger keeps its own email.
        PIDAuthStateShareProvider.updateToAll(context, values("EMAIL" to "mine@example.com"))
        assertEquals("mine@example.com", email(older))
        assertEquals("mine@example.com", email(newer))
        assertEquals("stranger@example.com", email(stranger))
    }

    @Test
    fun aLoginAndALogoutInOneAppReachTheOther() {
        val sister = app("org.example.sister")
        val server = StandInServer.start()
        try {
            val pid = TestDevice.signInSdk(server)
            // Signing in here copies the refresh token and email into the sister app's store.
            TestDevice.login(pid)
            val token = pid.refreshToken!!
            assertEquals(token, getSharedValue(sister, "REFRESH_TOKEN", ""))
            assertEquals("user1@example.com", email(sister))

            // Gives the sister's write a later update time than the one the login stored.
            Thread.sleep(5)
            setSharedValue(sister, values("REFRESH_TOKEN" to "", "USERID" to 0L, "EMAIL" to ""), true)
            // The shared state now holds an empty token and user id 0, so sync signs this app out.
            pid.sync()
            assertFalse(pid.isAuthorized)
            assertEquals(0L, pid.userID)

            Thread.sleep(5)
            setSharedValue(sister, values("REFRESH_TOKEN" to token, "USERID" to 1L, "EMAIL" to "user1@example.com"), true)
            pid.sync()
            assertTrue(pid.isAuthorized)
            assertEquals("user1@example.com", pid.userEmail)
            // The token taken back from the sister still works for a server call.
            assertTrue(TestDevice.await<PinkfongIDCallbackResult> { cb -> pid.performActionWithFreshTokens { cb(it) } }.success)
        } finally {
            server.close()
        }
    }
}
