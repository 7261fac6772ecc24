/*
 * Tests PinkfongID's sign-in, token and account calls end to end against a StandInServer started
 * per test and closed in stop. Each test begins with a PinkfongID that signInSdk has reset and
 * initialized against that server; TestDevice.login and signInFlow play the browser round trip,
 * and the await-based helpers run the main looper until a callback arrives. Reassigning pid with
 * signInSdk rebuilds the singleton as an app restart would, while a login stored earlier stays, as
 * the first test shows.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.net.Uri
import kr.co.sysavan.pinkfongid.TestDevice.REQUEST_CODE
import kr.co.sysavan.pinkfongid.TestDevice.await
import kr.co.sysavan.standin.StandInServer
import net.openid.appauth.AuthorizationException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinkfongIDTest {
    /**
     * Field initializers run for each test instance, so each test has its own server and a freshly
     * reset PinkfongID.
     */
    private val server = StandInServer.start()
    private var pid = TestDevice.signInSdk(server)
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.close()

    /**
     * With force, refreshAccessToken asks the server for a new token; otherwise
     * performActionWithFreshTokens returns the current one unless it needs refreshing.
     */
    private fun fresh(force: Boolean = false) = await<PinkfongIDCallbackResult> { cb ->
        if (force) pid.refreshAccessToken { cb(it) } else pid.performActionWithFreshTokens { cb(it) }
    }

    private fun legacyLogin(token: String) =
        await<PinkfongIDCallbackResult> { cb -> pid.loginWithLegacyToken(token, { cb(it) }) }

    /**
     * The flag selects whether the server session ends too, which decides whether the refresh
     * token stays usable.
     */
    private fun logout(server: Boolean) = await<PinkfongIDCallbackResult> { cb -> pid.logout({ cb(it) }, server) }

    @Test
    fun initializeUsesTheServerAndKeepsALoginAcrossRestarts() {
        // The token endpoint is the base URL plus /oauth2/v1/token/, trailing slash included.
        assertEquals("${server.baseUrl}/oauth2/v1/token/",
            pid.authState.authorizationServiceConfiguration!!.tokenEndpoint.toString())
        assertFalse(pid.isAuthorized)
        TestDevice.login(pid)

        // A new instance after the login, as after a restart.
        pid = TestDevice.signInSdk(server)
        assertTrue(pid.isAuthorized)
        assertEquals(1L, pid.userID)
    }

    @Test
    fun loginReturnsAnAccessTokenAndSignsTheUserIn() {
        assertNull(pid.refreshToken)
        assertEquals(0L, pid.userID)
        val result = TestDevice.login(pid)
        assertTrue(result.success)
        assertEquals(pid.authState.accessToken, result.accessToken)
        assertTrue(pid.isAuthorized)
        assertNotNull(pid.refreshToken)
        assertEquals(1L, pid.userID)
        assertEquals("user1@example.com", pid.userEmail)
    }

    @Test
    fun signupSignsInANewAccount() {
        val result = TestDevice.signInFlow { pid.signup(it, REQUEST_CODE) }
        assertTrue(PinkfongIDCallbackResult.fromOnActivityResult(result.resultCode, result.resultData).success)
        // signup ends on a second account (id 2), not on login's account 1.
        assertEquals(2L, pid.userID)
        assertEquals("user2@example.com", pid.userEmail)
    }

    @Test
    fun closingTheBrowserReadsAsCancelled() {
        // Returning null from handBack means the browser was closed and no redirect reaches the
        // app, so the SDK's activity finishes with RESULT_CANCELED.
        val flow = TestDevice.signInFlow(handBack = { null }) { pid.login(it, REQUEST_CODE) }
        val result = PinkfongIDCallbackResult.fromOnActivityResult(flow.resultCode, flow.resultData)
        assertEquals(Activity.RESULT_CANCELED, flow.resultCode)
        assertTrue(result.isAuthCancelled)
        assertFalse(pid.isAuthorized)
    }

    @Test
    fun aCodeTheServerDidNotIssueIsRefused() {
        // Swaps the code query parameter for a value the server never issued, so the token
        // exchange fails with invalid_grant.
        val forged = { link: Uri -> Uri.parse(link.toString().replace(Regex("code=[^&]+"), "code=forged")) }
        val flow = TestDevice.signInFlow(handBack = forged) { pid.login(it, REQUEST_CODE) }
        val result = PinkfongIDCallbackResult.fromOnActivityResult(flow.resultCode, flow.resultData)
        assertFalse(result.success)
        assertEquals("invalid_grant", result.ex!!.error)
        assertFalse(pid.isAuthorized)
    }

    @Test
    fun freshTokensAreRefreshedOnlyWhenExpired() {
        val token = TestDevice.login(pid).accessToken
        // A just-issued token has not expired, so the token is returned unchanged.
        assertEquals(token, fresh().accessToken)

        // A 30-second token is within AppAuth's one-minute expiry tolerance, so the next
        // non-forced call refreshes it.
        server.accessTokenSeconds = 30
        val expiring = fresh(force = true).accessToken
        val refreshed = fresh()
        assertTrue(refreshed.success)
        assertNotEquals(expiring, refreshed.accessToken)
        assertEquals(refreshed.accessToken, pid.authState.accessToken)
    }

    @Test
    fun refreshAccessTokenGetsANewToken() {
        val token = TestDevice.login(pid).accessToken
        val result = fresh(force = true)
        assertTrue(result.success)
        assertNotEquals(token, result.accessToken)
        assertEquals(1L, pid.userID)
        // The server kept the refresh token and sent none: the login and the kept token stay.
        assertTrue(pid.isAuthorized)
        // A second forced refresh still works with the kept refresh token.
        assertTrue(fresh(force = true).success)
    }

    @Test
    fun refreshWithoutARefreshTokenIsAnError() {
        // Without a login there is no refresh token, so AppAuth reports CLIENT_ERROR, which the
        // result counts as a developer error.
        val result = fresh(force = true)
        assertFalse(result.success)
        assertEquals(AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR, result.ex)
        assertTrue(result.isDeveloperError)
    }

    @Test
    fun fetchUserInfoReturnsTheServersJson() {
        TestDevice.login(pid)
        val result = await<PinkfongIDCallbackResult> { cb -> pid.fetchUserInfo { cb(it) } }
        assertTrue(result.success)
        assertEquals("user1@example.com", JSONObject(result.responseText!!).getString("email"))
    }

    @Test
    fun localLogoutKeepsTheServerSessionForALegacyLogin() {
        TestDevice.login(pid)
        val token = pid.refreshToken!!
        // Only local state is dropped; the refresh token stays valid on the server, which is why
        // the legacy login below succeeds.
        assertTrue(logout(server = false).success)
        assertFalse(pid.isAuthorized)
        assertEquals("", pid.userEmail)

        assertTrue(legacyLogin(token).success)
        assertTrue(pid.isAuthorized)
        assertEquals(1L, pid.userID)
        assertEquals("user1@example.com", pid.userEmail)
    }

    @Test
    fun logoutWithTheServerEndsTheServerSession() {
        TestDevice.login(pid)
        val token = pid.refreshToken!!
        assertTrue(logout(server = true).success)
        assertFalse(pid.isAuthorized)
        assertEquals(0L, pid.userID)

        // After the server logout the same token is refused.
        assertFalse(legacyLogin(token).success)
    }

    @Test
    fun profilePageOpensInTheBrowserWithTheToken() {
        TestDevice.login(pid)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        pid.showProfilePage(caller, REQUEST_CODE)
        // The browser intent is started after an asynchronous step, so the main looper is run
        // until it appears.
        TestDevice.waitFor { shadowOf(caller).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        assertEquals(TestDevice.BROWSER, intent.`package`)
        // The page opens with status 200 and shows the user's email, so the server accepted the
        // token in the URL.
        val page = TestDevice.browse(intent.data!!)
        assertEquals(200, page.status)
        assertTrue(page.text.contains("user1@example.com"))
    }

    @Test
    fun profilePageWithoutATokenReturnsCancelled() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        pid.showProfilePage(caller, REQUEST_CODE)
        TestDevice.waitFor { shadowOf(caller).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        // Without a login the started intent leads to Utils.TemoFailAcitivty, which finishes at
        // once with RESULT_CANCELED.
        val fail = Robolectric.buildActivity(Utils.TemoFailAcitivty::class.java, intent).setup().get()
        assertTrue(fail.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fail).resultCode)
    }

    @Test
    fun checkGeoIPKeepsTheServersAnswerForWhenItCannotBeReached() {
        val answer = await<PinkfongIDCheckGeoIPCallbackResult> { cb -> pid.checkGeoIP { cb(it) } }
        assertTrue(answer.available)
        assertEquals("KR", answer.countryCode)
        assertNull(answer.ex)

        server.close()
        // With the server closed, a new instance answers from the earlier reply's country and
        // reports the failure in ex.
        pid = TestDevice.signInSdk(server)
        val kept = await<PinkfongIDCheckGeoIPCallbackResult> { cb -> pid.checkGeoIP { cb(it) } }
        assertTrue(kept.available)
        assertEquals("KR", kept.countryCode)
        assertNotNull(kept.ex)
    }

    @Test
    fun errorDescriptionTellsNetworkFromServerErrors() {
        val noToken = fresh(force = true)
        // Refreshing without a token is a server-side failure: the pid_server_error text followed
        // by the exception's code.
        assertEquals(context.getString(R.string.pid_server_error) + "\nErrorCode: ${noToken.ex!!.code}",
            noToken.getErrorDescription(context))

        TestDevice.login(pid)
        server.close()
        val offline = fresh(force = true)
        assertTrue(offline.isNetworkError)
        // With the server closed the refresh cannot connect, so the text is pid_network_error.
        assertEquals(context.getString(R.string.pid_network_error) + "\nErrorCode: 3", offline.getErrorDescription(context))
    }
}
