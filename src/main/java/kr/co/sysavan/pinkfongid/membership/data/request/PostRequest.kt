/*
 * Base for write requests: an optional typed body with optional headers.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import kr.co.sysavan.pinkfongid.membership.data.Headers

sealed class PostRequest<T> {
    abstract val body: T?
    abstract val header: Headers?
}
