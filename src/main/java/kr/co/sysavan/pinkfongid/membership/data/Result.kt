/*
 * Represents an outcome either as a success holding data with a State, or as an error holding a
 * State and an optional exception, and maps network exceptions to error states.
 */
package kr.co.sysavan.pinkfongid.membership.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

sealed class Result<out T : Any?> {
    data class Success<T>(val data: T, val state: State = State.OK) : Result<T>()
    data class Error(val error: State, val e: Exception? = null) : Result<Nothing>()

    companion object {
        fun <T> success(data: T, state: State = State.OK) = Success(data, state)
        fun error(error: State, e: Exception? = null) = Error(error, e)

        /**
         * The HTTP status code goes to State.httpCodeAsState, any unmatched exception becomes
         * DEVELOPER_ERROR, and the returned Error never keeps the exception.
         */
        fun asError(e: Exception): Error = when (e) {
            is UnknownHostException -> error(State.UNKNOWN_HOST)
            is HttpException -> error(State.httpCodeAsState(e.code()))
            is SocketTimeoutException -> error(State.HTTP_REQUEST_TIMEOUT)
            else -> error(State.DEVELOPER_ERROR)
        }
    }
}
