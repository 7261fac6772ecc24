/*
 * Read request for owned items, with required headers and a query map and token that default to
 * null.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import kr.co.sysavan.pinkfongid.membership.data.Headers

data class OwnedItemRequest(
    override val header: Headers,
    override val queryMap: Map<String, String>? = null,
    val rgToken: String? = null
) : GetRequest()
