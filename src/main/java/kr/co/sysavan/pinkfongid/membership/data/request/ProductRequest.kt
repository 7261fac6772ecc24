/*
 * Bundles a token and a pre-live flag with the app id, market, language and server settings.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import java.util.Locale

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Token

/**
 * Default values are read again at each construction, so later changes to the manager, market or
 * locale affect new requests only.
 */
data class ProductRequest(
        val token: Token,
        val isPreLive: Boolean,
        val applicationId: String = MembershipManager.applicationId,
        val market: String = Market.current.marketName,
        val lang: String = Locale.getDefault().language,
        val server: Config.Server = MembershipManager.server
) {
    /**
     * Maps the flag to a status string: true gives "test", false gives "live".
     */
    val preLiveStatus: String
        get() =
            if (isPreLive) "test" else "live"
}
