/*
 * Builds a ready-to-use MembershipHelper for the Google market by creating the remote sources, the
 * local caches, the repositories over them and the use cases over those, then wrapping the use
 * cases in MembershipHelperImpl. One Pref instance backs both caches. The membership remote and
 * membership cache are shared by the market and owned-item repositories. The market repository is
 * shared by both use cases. Each call to create builds a fresh set of these objects.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.local.Pref
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.google.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.BaseProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.interactive.InteractiveCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.pinkfongtv.PtvCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.MembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.MembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.ProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.repository.market.google.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl

object GoogleHelperFactory : MembershipHelper.Factory {
    override fun create(context: Context): MembershipHelper {
        // Pref is built from the application context, not the one passed in, so an Activity or
        // Service caller gets the same preference store as the application itself.
        val appContext = context.applicationContext
        val pref = Pref(appContext)
        val membershipRemote = MembershipRemoteImpl(Api.MEMBERSHIP)
        val productRemote = ProductRemoteImpl(Api.PRODUCT)
        val marketRemote = GoogleMarketRemoteImpl(Market.INSTANCE)
        val membershipCache = MembershipCacheImpl(pref)
        // The product cache is picked from MembershipManager.server at the moment create runs, so
        // a helper built earlier keeps its cache if the server changes later. The when is an
        // expression with no else, so every Config.Server value needs a branch here.
        val baseProductCache: BaseProductCacheImpl<*> = when (MembershipManager.server) {
            Config.Server.Pinkfongtv -> PtvCacheImpl(pref)
            Config.Server.Interactive -> InteractiveCacheImpl(pref)
        }
        // This single instance goes to both use cases below, so membership and product flows see
        // the same market state.
        val marketRepository = MarketRepositoryImpl(
            membershipRemote = membershipRemote,
            marketRemote = marketRemote,
            membershipCache = membershipCache
        )
        // Reuses the same remote and cache objects as the market repository, so both read and
        // write one membership cache.
        val ownedItemRepository = OwnedItemRepositoryImpl(
            membershipRemote = membershipRemote,
            membershipCache = membershipCache
        )
        val productRepository = ProductRepositoryImpl(
            remote = productRemote,
            cache = baseProductCache
        )
        val membershipUseCase = MembershipUseCaseImpl(
            ownedItemRepository = ownedItemRepository,
            marketRepository = marketRepository
        )
        val productUseCase = ProductUseCaseImpl(
            productRepository = productRepository,
            marketRepository = marketRepository
        )
        return MembershipHelperImpl(
            membershipUseCase = membershipUseCase,
            productUseCase = productUseCase
        )
    }
}
