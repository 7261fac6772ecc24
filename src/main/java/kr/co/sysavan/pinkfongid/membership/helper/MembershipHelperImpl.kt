/*
 * Runs membership and product operations as coroutines on the IO dispatcher under one parent job,
 * handing most of them to closure objects that receive this helper. The token-dependent calls
 * (purchaseSubs, purchaseInApp, sync) follow one pattern: when logged out they call the use case
 * with a null token, and otherwise they refresh tokens first and return PID_ERROR if that fails.
 * Guarded operations return early, without invoking any callback, while job.anyChildActive() is
 * true. shouldRegistReceipt, sync, syncWithPage and logoutAndSync launch without that check.
 * cancelAll stops running children but leaves the scope usable.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.util.anyChildActive
import kr.co.sysavan.pinkfongid.membership.util.runOnMain
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens

class MembershipHelperImpl(
    internal val membershipUseCase: MembershipUseCase,
    internal val productUseCase: ProductUseCase
) : MembershipHelper, CoroutineScope {

    /**
     * Parent of every launch from this scope. cancelAll cancels only its children, so the job
     * stays active and later launches still run.
     */
    private val job: CompletableJob = Job()

    /**
     * Launched bodies start on IO, so anything touching the UI must switch threads, as
     * deleteInAppAndOwnedItems does with runOnMain.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + job


    /**
     * Read once at construction, so this helper keeps the instance MembershipManager held at that
     * moment.
     */
    internal val pinkfongID: PinkfongID = MembershipManager.pinkfongId

    override fun getPage(onResult: (Result<ProductPage>) -> Unit) {
        // When busy, the call is dropped and onResult is never called, so callers get no result at
        // all.
        if (job.anyChildActive()) return
        // IO Thread
        launch(block = MembershipHelperImplGetPageClosure(this, onResult))
    }


    override fun getOwnedItems(params: OwnedItemParams) {
        if (job.anyChildActive()) return

        // IO Thread
        launch(block = MembershipHelperImplGetOwnedItemsClosure(this, params))
    }

    override fun getOwnedItemsFromLocal(): List<OwnedItem> {
        // A null from local storage becomes an empty list, so callers never see null.
        return membershipUseCase.getOwnedItemsFromLocal() ?: emptyList()
    }

    override fun purchase(params: PurchaseParams) {
        // Checked before the busy guard, so non-Google params throw IllegalArgumentException even
        // when the call would otherwise be dropped.
        require(params is PurchaseParams.Google)
        if (job.anyChildActive()) {
            return
        }
        // IO Thread
        launch(block = MembershipHelperImplPurchaseClosure(this, params))
    }

    override fun purchaseAndRefreshPage(
        params: PurchaseParams,
        onResult: (Result<ProductPage>) -> Unit
    ) {
        // As in purchase, the type check comes first and a busy scope drops the call without
        // invoking onResult.
        require(params is PurchaseParams.Google)
        if (job.anyChildActive()) {
            return
        }
        // IO Thread
        launch(block = MembershipHelperImplPurchaseAndRefreshPageClosure(this, params, onResult))
    }

    /**
     * Logged out: the use case gets a null token and isLoggedIn false. Logged in: a failed token
     * refresh returns PID_ERROR without reaching the use case.
     */
    internal suspend fun purchaseSubs(params: PurchaseParams): Result<List<OwnedItem>> {
        val isLoggedIn = pinkfongID.isLoggedIn

        if (!isLoggedIn) {
            return membershipUseCase.purchaseSubs(null, isLoggedIn, params)
        }

        val tokenResult = pinkfongID.performActionWithFreshTokens()
        val isRefreshedToken = tokenResult.success

        if (!isRefreshedToken) {
            return Result.error(State.PID_ERROR)
        }

        return membershipUseCase.purchaseSubs(tokenResult.accessToken, isLoggedIn, params)

    }

    /**
     * Same token flow as purchaseSubs, but routed to the in-app purchase use case.
     */
    internal suspend fun purchaseInApp(params: PurchaseParams): Result<List<OwnedItem>> {
        val isLoggedIn = pinkfongID.isLoggedIn

        if (!isLoggedIn) {
            return membershipUseCase.purchaseInApp(null, isLoggedIn, params)
        }

        val tokenResult = pinkfongID.performActionWithFreshTokens()
        val isRefreshedToken = tokenResult.success

        if (!isRefreshedToken) {
            return Result.error(State.PID_ERROR)
        }

        return membershipUseCase.purchaseInApp(tokenResult.accessToken, isLoggedIn, params)
    }

    override fun restoreFromMarket(params: RestoreParams) {
        if (job.anyChildActive()) {
            return
        }
        // IO Thread
        launch(block = MembershipHelperImplRestoreFromMarketClosure(this, params))
    }

    /**
     * Has no busy guard, so it can run alongside a guarded operation.
     */
    override fun shouldRegistReceipt(onShouldRegist: (Boolean) -> Unit) {

        // IO Thread
        launch(block = MembershipHelperImplShouldRegistReceiptClosure(this, onShouldRegist))
    }

    override fun sync(params: SyncParams) {
        // IO Thread
        launch(block = MembershipHelperImplSyncClosure(this, params))
    }

    override fun syncWithPage(onResult: (Result<ProductPage>) -> Unit) {
        // IO Thread
        launch(block = MembershipHelperImplSyncWithPageClosure(this, onResult))
    }


    /**
     * Overloads the public sync(SyncParams). The logged-out branch passes a literal false, which
     * equals isLoggedIn there.
     */
    private suspend inline fun sync(): Result<List<OwnedItem>> {
        val isLoggedIn = pinkfongID.isLoggedIn

        if (!isLoggedIn) {
            return membershipUseCase.sync(null, false)
        }

        val tokenResult = pinkfongID.performActionWithFreshTokens()
        val isRefreshedToken = tokenResult.success

        if (!isRefreshedToken) {
            return Result.error(State.PID_ERROR)
        }

        return membershipUseCase.sync(tokenResult.accessToken, isLoggedIn)
    }

    override fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit) {

        // IO Thread
        launch(block = MembershipHelperImplLogoutAndSyncClosure(this, onResult))
    }

    override fun deleteInAppAndOwnedItems(params: DeleteOwnedItemsParams) {
        if (job.anyChildActive()) {
            return
        }
        // Uses an inline lambda rather than a closure object. The result is produced on IO and
        // delivered on main.
        launch {
            // IO Thread
            val result = membershipUseCase.deleteInAppAndOwnedItems(params)

            runOnMain {
                // A null callback means the deletion still runs but its result is discarded.
                params.callback?.invoke(result)
            }
        }
    }

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productUseCase.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode(): Boolean {
        return productUseCase.isPreLiveMode()
    }

    override fun getRgToken(): String? {
        return membershipUseCase.getRgToken()
    }

    /**
     * Cancels launched children without cancelling the job itself. Dropped callbacks are not
     * invoked afterward by this code.
     */
    override fun cancelAll() {
        // 실행된 launch cancel
        if (job.isActive) {
            job.cancelChildren()
        }
    }

}
