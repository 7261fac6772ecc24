package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface MembershipUseCase {


    /**
     * Iap Receipts 정보와 AccessToken을 전송하여 사용자 계정의 구독 상태를 동기화.
     *
     * @param accessToken 로그인 AccessToken
     * @param isLoggedIn 비회원 or 로그인 회원 상태
     * @return 사용자의 구독 상태. 미구독 : ```OwnedItem.None```.
     */
    suspend fun sync(
        accessToken: String?,
        isLoggedIn: Boolean
    ): Result<List<OwnedItem>>


    /**
     * 상품 ID를 전송하여 구글 결제 페이지를 호출.
     *
     * @param params 구매를 위한 파라미터
     * @param accessToken 로그인 AccessToken
     * @param isLoggedIn 비회원 or 로그인 회원 상태
     * @return 사용자의 구독 상태. 미구독 : ```OwnedItem.None```.
     */
    suspend fun <T : PurchaseParams> purchaseSubs(
        accessToken: String?,
        isLoggedIn: Boolean,
        params: T
    ): Result<List<OwnedItem>>

    suspend fun <T : PurchaseParams> purchaseInApp(
        accessToken: String?,
        isLoggedIn: Boolean,
        params: T
    ): Result<List<OwnedItem>>


    /**
     * 로컬에 저장된 구독 정보를 불러옴.
     *
     * @return 구독 정보. 미구독 : null.
     */
    fun getOwnedItemsFromLocal(): List<OwnedItem>?


    fun getRgToken(): String?

    /**
     * 구독(product) 정보를 불러옴.
     *
     * @return 구독 상태. 미구독 : ```OwnedItem.None```.
     */
    suspend fun fetchOwnedItems(
        accessToken: String?,
        isLoggedIn: Boolean,
        isForce: Boolean
    ): Result<List<OwnedItem>>

    /**
     * 비회원 -> 회원 로그인시 로컬 및 서버에서 인앱 구독상태 삭제.
     *
     * @return 서버 & 로컬 인앱 구독 초기화 여부.
     */
    suspend fun <T : DeleteOwnedItemsParams> deleteInAppAndOwnedItems(
        params: T
    ): Result<DeleteOwnedItemsResponse>

    suspend fun <T : SkuDetailRequest> getSkuDetails(
        request: T,
    ): Result<List<SkuDetail>>

    fun clearCache()

    suspend fun isRegister(): Boolean

    /**
     * Google Play의 인앱 결제 기록 복원
     */
    suspend fun <T : RestoreParams> restoreFromMarket(params: T): Result<IAPReceipts>
}
