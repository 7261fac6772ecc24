/*
 * Holds the two Retrofit service objects, built from Config with separate base URLs but the same
 * client setup. init must run before either property is read, or the lateinit access throws
 * UninitializedPropertyAccessException. A second call replaces both services.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.util.concurrent.TimeUnit

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object Api {
    /**
     * Membership ( 멤버십 )
     */
    lateinit var MEMBERSHIP: MembershipApiService

    /**
     * Product ( 서비스 상품 )
     */
    lateinit var PRODUCT: ProductApiService

    fun init(config: Config) {
        MEMBERSHIP = createBaseRetrofitBuilder(config)
            .baseUrl(config.membershipUrl)
            .build().create(MembershipApiService::class.java)

        PRODUCT = createBaseRetrofitBuilder(config)
            .baseUrl(config.productUrl)
            .build().create(ProductApiService::class.java)
    }

    /**
     * Each call builds a fresh OkHttpClient, so the two services share no connection pool. Bodies
     * are logged only when config.isTest, and config.timeout is read as seconds for both connect
     * and read.
     */
    private fun createBaseRetrofitBuilder(config: Config): Retrofit.Builder {
        return Retrofit.Builder().client(
            OkHttpClient.Builder()
                .addInterceptor(
                    HttpLoggingInterceptor()
                        .apply { level = if (config.isTest) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE })
                .connectTimeout(config.timeout, TimeUnit.SECONDS)
                .readTimeout(config.timeout, TimeUnit.SECONDS)
                .build()
        ).addConverterFactory(GsonConverterFactory.create())
    }
}
