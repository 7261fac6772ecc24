/*
 * Finds which store module is on the classpath and builds its MarketManager by reflection. init
 * calls createStore, which gets a class name from findMarketCls and instantiates that AppStore.
 * The class named by the AppStore's appStoreClass is then built with the application context and
 * stored in INSTANCE. init must run before INSTANCE is read.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context

import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.MarketManager

enum class Market(val pkg: String, val marketName: String) {
    GOOGLE_PLAY("kr.co.sysavan.pinkfongid.membership.Google", "googlemarket"),
    AMAZON("kr.co.sysavan.pinkfongid.membership.Amazon", "amazon"),
    NOT_FOUND("NOT_FOUND!!", "NOT_FOUND!!");

    companion object {
        var current: Market = NOT_FOUND
        lateinit var INSTANCE: MarketManager

        fun init(context: Context): MarketManager {
            val cls = createStore().appStoreClass
            val constructor = cls.getConstructor(Context::class.java)
            // The application context is passed, so the manager does not hold on to the caller's
            // Context.
            val marketManager = constructor.newInstance(context.applicationContext) as MarketManager
            INSTANCE = marketManager
            return marketManager
        }

        // Picks the first market module whose class is present on the classpath.
        private fun createStore(): AppStore {
            return createMarketInstance(findMarketCls(AMAZON, GOOGLE_PLAY))
        }

        private fun findMarketCls(vararg stores: Market): String {
            val packages = stores.mapNotNull { market ->
                val cls = try {
                    Class.forName(market.pkg).also { current = market }
                } catch (e: ClassNotFoundException) {
                    null
                }
                cls?.name
            }
            // If neither class loads, this throws ClassNotFoundException. Otherwise the first
            // market in argument order wins, so AMAZON is preferred over GOOGLE_PLAY.
            if (packages.isEmpty()) throw ClassNotFoundException()
            return packages.first()
        }

        private fun createMarketInstance(marketCls: String): AppStore {
            try {
                return Class.forName(marketCls).getConstructor().newInstance() as AppStore
            } catch (e: Exception) {
                throw IllegalStateException()
            }
        }
    }
}
