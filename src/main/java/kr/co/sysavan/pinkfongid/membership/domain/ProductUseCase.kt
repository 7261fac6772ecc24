package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

interface ProductUseCase {

    /**
     * 상품 정보 불러오기
     * @param params 상품 요청 정보
     * @return 서버에서 받아온 데이터를 가공한 상품 정보
     */
    suspend fun getPage(
        params: ProductRequest
    ): Result<ProductPage>

    fun isPreLiveMode(): Boolean

    fun setPreLiveMode(isPreLiveMode: Boolean)

    fun clearCache()
}
