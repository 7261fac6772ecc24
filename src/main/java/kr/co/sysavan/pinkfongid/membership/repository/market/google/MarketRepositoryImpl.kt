/*
 * Keeps the membership server and a local cache in step with the receipts that the market store
 * reports. Each sync path pulls receipts through MarketRemote, wraps them with headers in a
 * RegisterRequest, and posts that through MembershipRemote.register. It then writes the filtered
 * owned items, the rgToken and the offline expiry into MembershipCache. The logged-in paths also
 * store a SHA-512 hash of the sorted purchase tokens, which isRegister later rebuilds and hands to
 * the cache. Purchase methods run the market purchase first and sync only when it succeeds; the
 * delete path consumes the SKU, then asks the server to drop owned items using the cached rgToken.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market.google

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import java.math.BigInteger
import java.security.MessageDigest

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.RegisterRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.util.Common

/**
 * Default implemetation of [MarketRepository]
 *
 * [MarketRemote]에서 데이터를 얻어와 [RegisterRequest]를 만들어
 * [MembershipRemote]에 요청하고 응답받은 결과를
 * [MembershipCache]에 저장한다.
 */
internal class MarketRepositoryImpl(
    private val membershipRemote: MembershipRemote,
    private val marketRemote: MarketRemote,
    private val membershipCache: MembershipCache
) :
    MarketRepository {

    /**
     * Serializes fetchWithLoggedIn calls on this instance so two logged-in syncs cannot interleave
     * their cache writes; the other methods write the same cache without taking it.
     */
    private val mutex = Mutex()

    @WorkerThread
    override suspend fun fetchWithLoggedIn(header: Headers): Result<List<OwnedItem>> {
        // withLock suspends rather than blocks, and it releases the lock on every return inside
        // the block, including the early error returns.
        mutex.withLock {
            // 1. Market으로부터 구매내역을 수신
            val restoreResult = restoreFromMarket()
            // 1-1. Market으로부터 구매내역 수신에 실패하면 실패 응답.
            if (restoreResult is Result.Error) return restoreResult

            val iapReceipts = (restoreResult as Result.Success).data
            // The rgToken is cleared before the server call, so a failed register leaves no
            // rgToken in the cache; it is set again only from a successful response.
            membershipCache.saveRgToken(null)

            // 2. 정상 수신되었다면 request 객체를 만든다.
            val request = RegisterRequest(header, iapReceipts)

            // 3. 멤버십 서버에 요청
            val registerResult = membershipRemote.register(request)

            // 3-1. 멤버십 오류가 있었다면 기존 데이터를 응답한다.
            if (registerResult is Result.Error) {
                // 해시를 지우고 캐시된 상품이 있으면 SYNC_ERROR 상태로 리턴.
                membershipCache.saveTokenHash(null)
                // With items cached, the caller still gets a success flagged SYNC_ERROR; with
                // nothing cached, the original register error is returned. Either way the stored
                // hash is gone, so a previous registration is no longer recorded.
                val localOwnedItems = membershipCache.getOwnedItems()
                if (localOwnedItems != null) return Result.success(
                    localOwnedItems,
                    State.SYNC_ERROR
                )
                else return registerResult
            }

            // 4. 멤버십 서버로부터 응답을 정상적으로 받았다면 멤버십 서버 응답으로 캐시를 저장한다.
            val success = registerResult as Result.Success
            val registerResponse = success.data

            // Only items that are active or isNcItem are kept; for example, an expired
            // subscription with both flags false is dropped from both the returned list and the
            // cache.
            val filterOwnedItems =
                registerResponse.ownedItems.filter { it.isActive || it.isNcItem }

            // The hash is stored only when the server reports result true, while rgToken, items
            // and offline expiry are saved from any successful response, so result false leaves
            // any earlier hash in place.
            if (registerResponse.result) {
                // The key comes from the same receipts sent in this request, so it matches what
                // isRegister computes if the market later reports the same token set.
                val key = appendTokensAndConvertHash(iapReceipts.receiptData.receipts)
                membershipCache.saveTokenHash(key)
            }
            membershipCache.saveRgToken(registerResponse.rgToken)
            membershipCache.saveOwnedItems(filterOwnedItems)
            membershipCache.saveOfflineExpiresDateForOwnedItem(registerResponse.offlineExpiresDate)

            return Result.success(filterOwnedItems)
        }
    }

    /**
     * Unlike the logged-in path, this one takes no mutex and never reads or writes the token hash.
     */
    @WorkerThread
    override suspend fun fetchWithLoggedOut(): Result<List<OwnedItem>> {
        val restoreResult = restoreFromMarket()
        if (restoreResult is Result.Error) return restoreResult

        val iapReceipts = (restoreResult as Result.Success).data

        val receipts = iapReceipts.receiptData.receipts
        // 0. 단말에 구매내역이 없는 경우 바로 응답후 return
        if (receipts.isNullOrEmpty()) {
            // With no receipts, the cached state is wiped, offline expiry is set to -1, and an
            // empty list is returned as success without contacting the server.
            membershipCache.saveOwnedItems(null)
            membershipCache.saveOwnedItemsOfReceipts(null)
            membershipCache.saveOfflineExpiresDateForOwnedItem(-1)
            membershipCache.saveRgToken(null)
            return Result.success(emptyList())
        }

        membershipCache.saveRgToken(null)

        // 2. verify에 요청
        val request = RegisterRequest(Headers(), iapReceipts)
        // Verification goes to the register endpoint with empty Headers, the only request
        // difference from the logged-in call.
        val verifyResult = verifyReceipt(request)

        // 3. 수신 실패시 기존 데이터와 함께 에러 리턴
        if (verifyResult is Result.Error) {
            // Same fallback as the logged-in path: cached items with SYNC_ERROR, otherwise the
            // verify error. The token hash is left as it was.
            val ownedItems = membershipCache.getOwnedItems()
            if (ownedItems != null) return Result.success(ownedItems, State.SYNC_ERROR)
            else return verifyResult
        }

        val success = verifyResult as Result.Success
        val registerResponse = success.data
        // 4.멤버십에서 내려온 상품 데이터를 캐시함
        val filterOwnedItems =
            registerResponse.ownedItems.filter { it.isActive || it.isNcItem }

        membershipCache.saveOwnedItems(filterOwnedItems)
        // Only the logged-out paths cache ownedItemsOfReceipts.
        membershipCache.saveOwnedItemsOfReceipts(registerResponse.ownedItemsOfReceipts)
        membershipCache.saveOfflineExpiresDateForOwnedItem(registerResponse.offlineExpiresDate)
        membershipCache.saveRgToken(registerResponse.rgToken)

        return Result.success(filterOwnedItems)
    }

    /**
     * The other methods call this with no argument, so isFullRestore takes the default declared on
     * the interface.
     */
    @WorkerThread
    override suspend fun restoreFromMarket(isFullRestore: Boolean): Result<IAPReceipts> =
        marketRemote.restore(isFullRestore)


    @WorkerThread
    override suspend fun <T : PurchaseParams> purchaseSubsWithLoggedIn(
        params: T,
        header: Headers
    ): Result<List<OwnedItem>> {
        // require throws IllegalArgumentException for any other PurchaseParams subtype before the
        // market is touched.
        require(params is PurchaseParams.Google.Subs)


        // 1. purchase
        return when (val purchaseResult = marketRemote.purchaseSubs(params)) {
            // 2. 구매 실패시 구매 관련 실패 응답
            is Result.Error -> purchaseResult
            // 3. 구매 성공시 sync
            else -> afterPurchaseSyncForLoggedIn(header)
        }
    }

    @WorkerThread
    override suspend fun <T : PurchaseParams> purchaseInAppWithLoggedIn(
        params: T,
        header: Headers
    ): Result<List<OwnedItem>> {
        require(params is PurchaseParams.Google.GoogleInApp)

        // 1. purchase
        return when (val purchaseResult = marketRemote.purchaseInApp(params)) {
            // 2. 구매 실패시 구매 관련 실패 응답
            is Result.Error -> purchaseResult
            // 3. 구매 성공시 sync
            else -> afterPurchaseSyncForLoggedIn(header)
        }
    }


    /**
     * Unlike fetchWithLoggedIn, this runs without the mutex, clears the hash up front, and returns
     * a register error directly instead of falling back to cached items.
     */
    @WorkerThread
    internal suspend fun afterPurchaseSyncForLoggedIn(header: Headers): Result<List<OwnedItem>> {

        // Clearing both first means a failure at any later step leaves no hash or rgToken from
        // before the purchase in the cache.
        membershipCache.saveTokenHash(null)
        membershipCache.saveRgToken(null)

        // 4. 구매 성공했다면 market에서 구매내역을 수신한다.
        val restoreFromMarketResult = restoreFromMarket()

        // 4-1. Market으로부터 구매내역 수신에 실패하면 실패 응답.
        if (restoreFromMarketResult is Result.Error) return restoreFromMarketResult

        val iapReceipts = (restoreFromMarketResult as Result.Success).data
        // The key is computed before the server call, from the freshly restored receipts that now
        // include the new purchase.
        val key = appendTokensAndConvertHash(iapReceipts.receiptData.receipts)

        // 5. 멤버십 서버에 요청할 데이터를 채운다.
        val request = RegisterRequest(header, iapReceipts)

        // 6. 멤버십 서버에 요청
        val registerResult = membershipRemote.register(request)
        if (registerResult is Result.Error) return registerResult

        // 4. 멤버십 서버로부터 응답을 정상적으로 받았다면 멤버십 서버 응답으로 캐시를 저장한다.
        val success = registerResult as Result.Success
        val registerResponse = success.data

        val filterOwnedItems =
            registerResponse.ownedItems.filter { it.isActive || it.isNcItem }
        // 성공시 현재 receipts 데이터로 만든 해시 저장
        // 여기서 해시로 성공 여부를 캐시하여 다음번 해시 비교를 통해 register api를 호출해야 하는지 결정한다.
        if (registerResponse.result) {
            membershipCache.saveTokenHash(key)
        }
        membershipCache.saveRgToken(registerResponse.rgToken)
        membershipCache.saveOwnedItems(filterOwnedItems)
        membershipCache.saveOfflineExpiresDateForOwnedItem(registerResponse.offlineExpiresDate)

        // 7. 결과 응답.
        return Result.success(filterOwnedItems)
    }


    @WorkerThread
    override suspend fun <T : PurchaseParams> purchaseSubsWithLoggedOut(params: T): Result<List<OwnedItem>> {
        // Subscription purchases when logged out accept only the Google Subs params, as in the
        // logged-in case.
        require(params is PurchaseParams.Google.Subs)


        // 1. purchase
        return when (val purchaseResult = marketRemote.purchaseSubs(params)) {
            // 2. 구매 실패시 구매 관련 실패 응답
            is Result.Error -> purchaseResult
            // 3. 구매 성공시 sync
            else -> afterPurchaseSyncForLoggedOut()
        }
    }

    @WorkerThread
    override suspend fun <T : PurchaseParams> purchaseInAppWithLoggedOut(params: T): Result<List<OwnedItem>> {

        // 1. purchase
        return when (val purchaseResult = marketRemote.purchaseInApp(params)) {
            // 2. 구매 실패시 구매 관련 실패 응답
            is Result.Error -> purchaseResult
            // 3. 구매 성공시 sync
            else -> afterPurchaseSyncForLoggedOut()
        }
    }

    /**
     * Logged-out counterpart of afterPurchaseSyncForLoggedIn: it verifies with empty Headers,
     * caches ownedItemsOfReceipts and never touches the token hash.
     */
    @WorkerThread
    internal suspend fun afterPurchaseSyncForLoggedOut(): Result<List<OwnedItem>> {
        membershipCache.saveRgToken(null)

        // 4. 구매 성공했다면 market에서 구매내역을 수신한다.
        val restoreFromMarketResult = restoreFromMarket()

        // 4-1. Market으로부터 구매내역 수신에 실패하면 실패 응답.
        if (restoreFromMarketResult is Result.Error) return restoreFromMarketResult

        val iapReceipts = (restoreFromMarketResult as Result.Success).data

        // 5. 멤버십 서버에 요청할 데이터를 채운다.
        val request = RegisterRequest(Headers(), iapReceipts)

        // 6. verify 요청
        val verifyResult = verifyReceipt(request)
        // A verify failure is returned as is; unlike fetchWithLoggedOut, cached items are not
        // offered as a fallback.
        if (verifyResult is Result.Error) return verifyResult

        val success = verifyResult as Result.Success
        val verifyResponse = success.data

        // 7. 멤버십에서 내려온 상품 데이터를 캐시함
        val filterOwnedItems =
            verifyResponse.ownedItems.filter { it.isActive || it.isNcItem }

        membershipCache.saveRgToken(verifyResponse.rgToken)
        membershipCache.saveOwnedItems(filterOwnedItems)
        membershipCache.saveOwnedItemsOfReceipts(verifyResponse.ownedItemsOfReceipts)
        membershipCache.saveOfflineExpiresDateForOwnedItem(verifyResponse.offlineExpiresDate)


        // 7. 결과 응답함
        return Result.success(filterOwnedItems)
    }

    /**
     * Builds an order-independent key because tokens are sorted before joining, so receipts with
     * tokens b then a, or a then b, both hash the string "ab".
     */
    private fun appendTokensAndConvertHash(receipts: List<IAPReceipt>): String {
        // 일단 tokens를 모은다.
        val tokens = arrayListOf<String>()
        receipts.map { tokens.add(it.token) }

        // 정렬한다.
        tokens.sort()

        // 붙인다.
        val stringBuilder = StringBuilder()
        tokens.map { stringBuilder.append(it) }

        // 해시
        val digest: MessageDigest = MessageDigest.getInstance("SHA-512")
        digest.reset()
        // Kotlin's toByteArray encodes as UTF-8 by default, so the same tokens give the same bytes
        // on every device.
        digest.update(stringBuilder.toString().toByteArray())

        // The digest is 64 bytes; BigInteger(1, ...) reads it as positive, and %0128x pads the hex
        // to 128 characters so leading zero bytes still appear in the key.
        return String.format("%0128x", BigInteger(1, digest.digest()))
    }

    /**
     * Thin wrapper over register: the logged-out paths go through it, while the logged-in paths
     * call membershipRemote.register directly.
     */
    @WorkerThread
    internal suspend fun verifyReceipt(request: RegisterRequest): Result<RegisterResponse> {
        return membershipRemote.register(request)
    }


    @WorkerThread
    override suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>> =
        marketRemote.getSkuDetails(request)

    /**
     * Returns false when the restore fails and true when the market reports no receipts; otherwise
     * the cache decides from the hash of the current tokens.
     */
    @WorkerThread
    override suspend fun isRegister(): Boolean {
        val restoreFromMarketResult = restoreFromMarket()

        // 에러 발생시 false 리턴
        if (restoreFromMarketResult is Result.Error) return false

        val iapReceipts = (restoreFromMarketResult as Result.Success).data
        val receipts = iapReceipts.receiptData.receipts

        // receipts가 없는 경우 true 리턴
        if (receipts.isNullOrEmpty()) return true

        val key = appendTokensAndConvertHash(receipts)

        // apply logs the Boolean and the key, then returns that same Boolean unchanged.
        return membershipCache.isRegister(key).apply {
            Common.log("[Receipts Register] Register? $this")
            Common.log("[Receipts Register] Token Hash! $key")
        }
    }

    @WorkerThread
    override suspend fun <T : DeleteOwnedItemsParams> deleteInAppAndOwnedItems(params: T): Result<DeleteOwnedItemsResponse> {
        require(params is DeleteOwnedItemsParams.Google)
        val consumeResult = marketRemote.consume(params.sku)
        // A consume error of CONSUME_FAIL is only logged and the deletion still goes to the
        // server; any other consume error is returned without touching the cache or the server.
        if (consumeResult is Result.Error &&
            consumeResult.error != State.CONSUME_FAIL
        ) {
            return consumeResult
        } else if (consumeResult is Result.Error &&
            consumeResult.error == State.CONSUME_FAIL
        ) {
            Common.log("[Delete Owned Items] Consume fail. But request delete owned items.")
        }

        // HASH 리셋
        membershipCache.saveTokenHash(null)

        // The token hash is reset before this request, and the cached rgToken, which may be null,
        // is sent along with the owner id.
        val request = DeleteOwnedItemsRequest.Google(getRgToken(), params.ownerId)
        return membershipRemote.deleteOwnedItems(request)
    }

    /**
     * Reads straight from the cache with no network work, so it carries AnyThread instead of
     * WorkerThread.
     */
    @AnyThread
    override fun getRgToken(): String? = membershipCache.getRgToken()

    @AnyThread
    override fun clear() {
        // Resets only the rgToken and the token hash; cached owned items, ownedItemsOfReceipts and
        // offline expiry stay as they were.
        membershipCache.saveRgToken(null)
        membershipCache.saveTokenHash(null)
    }
}
