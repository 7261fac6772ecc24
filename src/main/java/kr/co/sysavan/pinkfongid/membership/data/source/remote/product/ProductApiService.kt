/*
 * Declares the Retrofit suspend endpoints that load product pages. The first two hit the same path
 * with identical header and query parameters. They differ only in which ProductPageResponse
 * subtype the body is parsed into, so a caller picks one by server. A third endpoint takes a path
 * segment under /v3 and returns the Interactive shape.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface ProductApiService {
    /**
     * Retrofit leaves out a null header or null query value, so accessToken and rgToken may be
     * null.
     */
    @GET("/api/v1/products")
    @Headers("Content-Type: application/json")
    suspend fun getProductsForPtv(
        @Header("Authorization") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") status: String,
        @Query("app_identifier") id: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
    ): ProductPageResponse.Ptv

    @GET("/api/v1/products")
    @Headers("Content-Type: application/json")
    suspend fun getProductsForInteractive(
        @Header("Authorization") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") status: String,
        @Query("app_identifier") id: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
    ): ProductPageResponse.Interactive

    /**
     * Fills {case} with the given string, so the caller chooses the whole segment after /v3.
     */
    @GET("/v3/{case}")
    @Headers("Content-Type: application/json")
    suspend fun getFakeProductsForInteractive(@Path("case") path: String): ProductPageResponse.Interactive
}
