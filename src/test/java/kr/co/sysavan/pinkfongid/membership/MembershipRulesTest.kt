/*
 * Checks three rules under Robolectric: whether an OwnedItem counts as active from its status code
 * and end time, which owned items MembershipCacheImpl hands back given the saved offline expiry
 * date, and which State Result.asError picks for an HTTP status or a missing host. Every end date
 * here is the shared now, shifted by a minute or a second either way, so each case sits just
 * inside or just outside its limit.
 */
package kr.co.sysavan.pinkfongid.membership

import java.net.UnknownHostException
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.google.MembershipCacheImpl
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

/** The rules the membership jobs rest on: an item's activity, the kept items' expiry, HTTP errors. */
@RunWith(RobolectricTestRunner::class)
class MembershipRulesTest {
    /**
     * Epoch seconds, the scale the end dates and the offline expiry are given in here.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Builds an OwnedItem that varies only by id, status code, end time and kind; every other
     * constructor argument is fixed, so the cases differ only in these four.
     */
    private fun item(id: String, status: Int, end: Long?, kind: String = "subs") =
        OwnedItem(id, kind, null, null, null, end, null, status, false, false, "googlemarket", null, null, null, 0, true)

    @Test
    fun itemIsActiveWhileOkOrCancelReadyUntilItsEndDate() {
        // With an end a minute ahead, statuses 0 and 2 count as active while 1 and 3 do not.
        assertTrue(item("a", 0, now + 60).isActive)
        assertTrue(item("a", 2, now + 60).isActive)
        assertFalse(item("a", 1, now + 60).isActive)
        assertFalse(item("a", 3, now + 60).isActive)
        // An end date already passed, or none at all, makes even status 0 inactive.
        assertFalse(item("a", 0, now - 60).isActive)
        assertFalse(item("a", 0, null).isActive)
    }

    @Test
    fun keptItemsDropInactiveSubsAndExpireAtTheOfflineDate() {
        // The cache reads and writes through Pref on the Robolectric application.
        val cache = MembershipCacheImpl(Pref(RuntimeEnvironment.getApplication()))
        val active = item("active", 0, now + 60)
        val nc = item("nc", 3, null, kind = "nc-item")
        // Three items go in: an active subscription, a status-0 subscription that ended a minute
        // ago, and an nc-item with status 3 and no end date.
        cache.saveOwnedItems(listOf(active, item("ended", 0, now - 60), nc))
        cache.saveOfflineExpiresDateForOwnedItem(now + 60)
        // With the offline date a minute ahead, the ended subscription is dropped but the nc-item
        // stays, though it would fail the isActive check above.
        assertEquals(listOf(active, nc), cache.getOwnedItems())
        // Moving the offline date one second into the past makes the whole list come back null
        // rather than empty.
        cache.saveOfflineExpiresDateForOwnedItem(now - 1)
        assertNull(cache.getOwnedItems())
    }

    @Test
    fun httpErrorsMapToTheirState() {
        // Wraps an error Response with the given code and an empty body in HttpException and reads
        // the State that Result chooses.
        fun state(code: Int) = Result.asError(HttpException(Response.error<Any>(code, "".toResponseBody()))).error
        assertEquals(State.HTTP_UNAUTHORIZED, state(401))
        assertEquals(State.HTTP_NOT_FOUND, state(404))
        assertEquals(State.HTTP_SERVER_ERROR, state(503))
        // Codes beyond the exact ones also map: 409 to HTTP_BAD_REQUEST here, and 503 to
        // HTTP_SERVER_ERROR above.
        assertEquals(State.HTTP_BAD_REQUEST, state(409))
        // A failure that is not HTTP, an UnknownHostException, maps to UNKNOWN_HOST.
        assertEquals(State.UNKNOWN_HOST, Result.asError(UnknownHostException()).error)
    }
}
