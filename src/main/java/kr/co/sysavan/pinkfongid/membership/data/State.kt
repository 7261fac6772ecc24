/*
 * Enumerates result codes for membership operations, grouped by numeric range: 200 for success,
 * 10x for pid errors, 4xx and 500 for HTTP, 1001 to 1017 for store errors and 200x for the
 * membership service. Two properties classify a state as an HTTP error or a store error. The
 * companion maps a raw HTTP status onto one of these states.
 */
package kr.co.sysavan.pinkfongid.membership.data

enum class State(val code: Int) {
    // user command success
    OK(200),

    // pid error
    PID_LOGOUT_FAIL(101),
    PID_ERROR(102),

    // http error
    HTTP_BAD_REQUEST(400),
    HTTP_UNAUTHORIZED(401),
    HTTP_FORBIDDEN(403),
    HTTP_NOT_FOUND(404),
    HTTP_REQUEST_TIMEOUT(408),
    HTTP_SERVER_ERROR(500),

    // store error
    UNKNOWN_HOST(1001),
    FEATURE_NOT_SUPPORTED(1002),
    SERVICE_DISCONNECTED(1003),
    USER_CANCEL(1004),
    SERVICE_UNAVAILABLE(1005),
    BILLING_UNAVAILABLE(1006),
    ITEM_UNAVAILABLE(1007),
    DEVELOPER_ERROR(1008),
    ERROR(1009),
    ITEM_ALREADY_OWNED(1010),
    ITEM_NOT_OWNED(1011),
    STORE_FAILED(1012),
    INVALID_SKU(1013),
    ALREADY_PURCHASED(1014),
    NOT_SUPPORTED(1015),
    UNSPECIFIED_STATE(1016),

    // not defined yet
    // 기존에 구매하여 부여된 권한을 소비처리 하지 못할 때 발생한다.
    CONSUME_FAIL(1017),

    // membership service error
    SYNC_ERROR(2001),
    RETRY_OVER(2002);

    /**
     * OK, the pid errors, CONSUME_FAIL and the membership service errors are false here.
     */
    val isHttpError: Boolean
        get() = when (this) {
            HTTP_BAD_REQUEST,
            HTTP_UNAUTHORIZED,
            HTTP_FORBIDDEN,
            HTTP_NOT_FOUND,
            HTTP_REQUEST_TIMEOUT,
            HTTP_SERVER_ERROR -> true
            else -> false
        }

    /**
     * CONSUME_FAIL (1017) lies in the store code range but is not listed, so it is false here.
     */
    val isStoreError: Boolean
        get() = when (this) {
            UNKNOWN_HOST,
            FEATURE_NOT_SUPPORTED,
            SERVICE_DISCONNECTED,
            USER_CANCEL,
            SERVICE_UNAVAILABLE,
            BILLING_UNAVAILABLE,
            ITEM_UNAVAILABLE,
            DEVELOPER_ERROR,
            ERROR,
            ITEM_ALREADY_OWNED,
            ITEM_NOT_OWNED,
            STORE_FAILED,
            INVALID_SKU,
            ALREADY_PURCHASED,
            NOT_SUPPORTED,
            UNSPECIFIED_STATE -> true
            else -> false
        }

    companion object {

        /**
         * Only OK or HTTP states can come back. For example, 204 gives OK and 503 gives
         * HTTP_SERVER_ERROR. Unlisted codes such as 302 or 409 fall through to HTTP_BAD_REQUEST.
         */
        fun httpCodeAsState(code: Int): State {
            return when {
                // The lower bound comes from OK.code, so any 2xx status up to 226 counts as
                // success.
                OK.code <= code && code <= 226 -> OK
                code == HTTP_BAD_REQUEST.code -> HTTP_BAD_REQUEST
                code == HTTP_UNAUTHORIZED.code -> HTTP_UNAUTHORIZED
                code == HTTP_FORBIDDEN.code -> HTTP_FORBIDDEN
                code == HTTP_NOT_FOUND.code -> HTTP_NOT_FOUND
                code == HTTP_REQUEST_TIMEOUT.code -> HTTP_REQUEST_TIMEOUT
                HTTP_SERVER_ERROR.code <= code && code <= 599 -> HTTP_SERVER_ERROR
                else -> HTTP_BAD_REQUEST
            }
        }
    }
}
