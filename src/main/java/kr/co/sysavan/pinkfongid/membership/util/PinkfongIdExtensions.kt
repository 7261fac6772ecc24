/*
 * Wraps PinkfongID's callback-based calls as suspend functions that resume the coroutine from the
 * callback's execute. Both refreshToken variants go through performActionWithFreshTokens and
 * return the access token only when success is true, otherwise null. The inline variant also
 * reports a PID_ERROR result through onFailure. logout retries once with false as its second
 * argument when the first attempt fails.
 */
package kr.co.sysavan.pinkfongid.membership.util

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDCallback
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State

suspend fun PinkfongID.performActionWithFreshTokens(): PinkfongIDCallbackResult {
    return suspendCoroutine { continuation ->
        performActionWithFreshTokens(object : PinkfongIDCallback {
            override fun execute(result: PinkfongIDCallbackResult) {
                // The callback must call execute at most once, because a second resume on the same
                // continuation throws IllegalStateException.
                continuation.resume(result)
            }
        })
    }
}

suspend inline fun PinkfongID.refreshToken(onFailure: (Result.Error) -> Unit): String? {
    val result = performActionWithFreshTokens()
    return if (result.success) {
        result.accessToken
    } else {
        onFailure(Result.error(State.PID_ERROR))
        null
    }
}

suspend fun PinkfongID.refreshToken(): String? {
    val result = performActionWithFreshTokens()
    return if (result.success) {
        result.accessToken
    } else {
        null
    }
}

/**
 * All three must hold, so an authorized session with an empty email or a user ID of 0 counts as
 * logged out.
 */
val PinkfongID.isLoggedIn: Boolean
    get() = isAuthorized && userEmail.isNotEmpty() && userID != 0L

suspend fun PinkfongID.logout(): PinkfongIDCallbackResult {
    val initialResult = suspendCoroutine { continuation ->
        logout(object : PinkfongIDCallback {
            override fun execute(result: PinkfongIDCallbackResult) {
                continuation.resume(result)
            }
        })
    }

    // On failure, logout is tried once more with the flag set to false
    return if (initialResult.success) {
        initialResult
    } else {
        // The retry's result is returned whether it succeeded or not, with no further attempts.
        suspendCoroutine { continuation ->
            logout(object : PinkfongIDCallback {
                override fun execute(result: PinkfongIDCallbackResult) {
                    continuation.resume(result)
                }
            }, false)
        }
    }
}
