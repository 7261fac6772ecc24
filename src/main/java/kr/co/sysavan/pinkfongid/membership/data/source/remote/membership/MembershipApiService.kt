/*
 * Declares the Retrofit endpoints for the membership server: registering in-app purchase receipts,
 * fetching owned items and deleting them. Each method is a suspend call that sends a JSON content
 * type. The caller's header map is merged in where one is taken. Market name and package name are
 * filled into the URL path. Overloads with the same name share one URL or purpose and are told
 * apart by parameter types.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MembershipApiService {

    /**
     * Google receipt overload: the fixed Content-Type header is combined with whatever entries the
     * caller's map holds, and the receipt is serialized as the JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    suspend fun registerIAPReceipts(@HeaderMap headers: Map<String, String>,
                                    @Path("market_name") marketName: String,
                                    @Path("package_name") packageName: String,
                                    @Body iapReceipts: IAPReceipts.Google): RegisterResponse

    /**
     * Same URL as the Google overload; Kotlin picks between the two at compile time from the
     * static type of the receipt argument.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    suspend fun registerIAPReceipts(@HeaderMap headers: Map<String, String>,
                                    @Path("market_name") marketName: String,
                                    @Path("package_name") packageName: String,
                                    @Body iapReceipts: IAPReceipts.Amazon): RegisterResponse

    /**
     * Identifies the owner by an rg token placed in the URL path and sends no caller headers;
     * show_all is sent as false when omitted.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}/{rg_token}")
    suspend fun getOwnedIAPItems(@Path("market_name") marketName: String,
                                 @Path("package_name") packageName: String,
                                 @Path("rg_token") rgToken: String,
                                 @Query("show_all") isShowAll: Boolean = false): OwnedItemResponse

    /**
     * Token-less variant: the owner must be identified through the supplied headers, since the
     * path ends at the package name.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}")
    suspend fun getOwnedIAPItems(@HeaderMap headers: Map<String, String>,
                                 @Path("market_name") marketName: String,
                                 @Path("package_name") packageName: String,
                                 @Query("show_all") isShowAll: Boolean = false): OwnedItemResponse

    /**
     * Deletion uses GET with query parameters; Retrofit leaves out a query parameter whose value
     * is null, so either rg_token or owner_uid may be absent.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/iapreceipt/v1/delete_iapreceipts/{market_name}")
    suspend fun deleteOwnedItems(@Path("market_name") marketName: String,
                                 @Query("rg_token") rgToken: String?,
                                 @Query("owner_uid") ownerUid: Long?): DeleteOwnedItemsResponse

}
