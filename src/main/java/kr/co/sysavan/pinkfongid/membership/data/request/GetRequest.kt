/*
 * Base for read requests: optional headers plus optional query parameters.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import kr.co.sysavan.pinkfongid.membership.data.Headers

sealed class GetRequest {
    abstract val header: Headers?
    abstract val queryMap: Map<String, String>?
}
