/*
 * Decides what happens when the user picks an interactive product, builds the Google purchase
 * parameters, and loads or restores the product page through MembershipHelper. Results go out
 * through the underscore-prefixed observable fields of ProductViewModel: banner, product list
 * sorted by sequence, notices, messages, dialogs and error states. purchaseOrShowDialog first
 * filters out products whose flags already decide the outcome. It then hands the product to one of
 * two inner handlers, chosen by whether the current product list holds a total subscription. Those
 * handlers read productList for other-id and current-id checks, so the page should be loaded
 * through refreshPage, sync or refreshAndPurchase before a product is chosen. Each handler writes
 * purchaseStatus onto the product it is given and then publishes that same object.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.getProduct
import kr.co.sysavan.pinkfongid.membership.data.hasNcItemInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * Works only on Product.Interactive and the ProductPage.Interactive pages that MembershipHelper
 * returns; any other page type fails the require checks in the callbacks.
 */
internal class ProductViewModelImpl(private val helper: MembershipHelper) : ProductViewModel<Product.Interactive>(helper) {

    companion object {
        /**
         * Upper bound for sync(tryCount): a failure with tryCount 4 posts restoreError with 5, and
         * a failure with tryCount 5 posts retryOver instead.
         */
        private const val MAX_RETRY = 5
    }

    /**
     * Both handlers are inner classes, so they write this view model's observable fields and read
     * its productList directly.
     */
    private val ownedTotalSubsCaseHandler = OwnedTotalSubsCaseHandler()
    private val absentTotalSubsCaseHandler = AbsentTotalSubsCaseHandler()

    /**
     * Read once at construction; it only gates the extra diagnostic text in _message, while the
     * DEVELOPER_ERROR state is posted either way.
     */
    private val isTest = MembershipManager.isTest()

    /**
     * Entry point when a product is tapped. The checks run in order (flag states, then missing
     * inApp, then the total-subscription split), and the first one that applies publishes the
     * outcome and stops.
     */
    fun purchaseOrShowDialog(product: Product.Interactive, isLoggedIn: Boolean) {

        // The flag checks run before the inApp null check, so a product with one of these flags
        // still gets its dialog even when inApp is null.
        if (handleUnnecessaryCheckState(product)) {
            return
        }

        if (product.inApp == null) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }

        // Only the product list's contents pick the handler; the tapped product's own type is
        // examined later, inside the handler.
        if (productList.value.hasTotalSubs()) {
            ownedTotalSubsCaseHandler.run(product, isLoggedIn)
        } else {
            absentTotalSubsCaseHandler.run(product, isLoggedIn)
        }
    }

    /**
     * @return handled : true
     *
     * 판매끝남 / 업그레이드 / 다운그레이드 / 멀티구독 / 마켓변경 / 판매 보류
     */
    private fun handleUnnecessaryCheckState(product: Product.Interactive): Boolean {
        // The first matching branch wins. `or` on Boolean is not short-circuiting, so every flag
        // in a branch is read, but only the combined result matters.
        return when {
            // Different-market and multi-subscribe products go to the purchasable dialog; the
            // remaining flags lead to the unpurchasable dialog.
            product.isDifferentMarket or product.isMultiSubscribe -> {
                _purchasableDialog.value = product
                true
            }
            product.isScheduledSale or
                    product.isReadyForDownUpGrade or
                    product.isReadyForDownUpGradeFromOtherStore or
                    product.isSubscribedFromOtherStores or
                    product.isNotSupportedCountry -> {
                _unPurchasableDialog.value = product
                true
            }
            else -> false
        }
    }

    /**
     * Builds the same request as purchase(activity, product) but does not buy. The request is
     * posted to _showKidsLockAfterPurchase, and it can later be passed to purchase(request).
     */
    override fun showKidsLockWhenPurchase(activity: Activity, product: Product.Interactive) {
        val receipt = OldReceipt.Google.create(product.inApp)
        val request = PurchaseRequest.Google.create(activity, product, receipt)
        // A null request from PurchaseRequest.Google.create is treated as a developer error rather
        // than a purchase failure.
        if (request == null) {
            if (isTest) {
                _message.value = "Purchase Request error. ${product.type}, ${product.inApp}"
            }
            _error.value = State.DEVELOPER_ERROR
        } else {
            _showKidsLockAfterPurchase.value = request
        }
    }

    override fun purchase(activity: Activity, product: Product.Interactive) {
        val receipt = OldReceipt.Google.create(product.inApp)
        val request = PurchaseRequest.Google.create(activity, product, receipt)
        if (request == null) {
            if (isTest) {
                _message.value = "Purchase Request error. ${product.type}, ${product.inApp}"
            }
            _error.value = State.DEVELOPER_ERROR
        } else {
            purchase(request)
        }
    }

    /**
     * Subscription requests carry the old receipt into their params, while non-consumable requests
     * carry only the sku. Then one helper call both buys and reloads the page.
     */
    override fun purchase(request: PurchaseRequest) {

        val purchaseParams = when (request) {
            is PurchaseRequest.Google.Subs -> createPurchaseParamsForSubs(request)
            is PurchaseRequest.Google.NcItem -> createPurchaseParamsForInApp(request)
        }

        // Progress turns on before the helper call and turns off first in the callback, whatever
        // the result.
        setProgress(true)
        helper.purchaseAndRefreshPage(purchaseParams) { result ->
            setProgress(false)
            when (result) {
                is Result.Success -> {
                    when (result.state) {
                        // Replaces the list with the refreshed page's products, sorted by
                        // sequence. Unlike handleProduct, a null product list is stored as null
                        // here, and no load error is posted.
                        State.OK -> {
                            val value = result.data
                            // Throws IllegalArgumentException if the helper returns a page of
                            // another kind.
                            require(value is ProductPage.Interactive)
                            _productList.value = value.products?.sortedBy { it.sequence }
                        }
                        State.SYNC_ERROR -> {
                            _purchaseError.value = State.SYNC_ERROR
                        }
                        else -> {
                            _purchaseError.value = State.DEVELOPER_ERROR
                        }
                    }
                }

                is Result.Error -> {
                    _purchaseError.value = result.error
                }
            }
        }
    }

    /**
     * Only publishes the product. Logging in, and the purchase that follows, are left to whoever
     * observes _purchaseAfterLogin.
     */
    override fun loginAndPurchase(activity: Activity, product: Product.Interactive) {
        _purchaseAfterLogin.value = product
    }

    /**
     * Syncs the page, then reruns purchaseOrShowDialog for the given sku against the refreshed
     * list. If the sku is not found, or the sync fails, no purchase decision is made.
     */
    override fun refreshAndPurchase(activity: Activity, sku: String, isLoggedIn: Boolean) {
        setProgress(true)
        helper.syncWithPage {
            setProgress(false)
            when (it) {
                is Result.Success -> {
                    val value = it.data
                    require(value is ProductPage.Interactive)
                    _banner.value = value.banner

                    handleProduct(value.products, it.state)
                    handleNotice(value.notices)
                    // handleProduct leaves the previous list in place when the new one is empty.
                    // In that case this lookup searches the earlier list.
                    productList.value?.getProduct(sku)?.let { product ->
                        purchaseOrShowDialog(product, isLoggedIn)
                    }
                }

                is Result.Error -> {
                    // On failure the banner and notices are cleared, and loadPageError receives
                    // the error state through handleProduct.
                    _banner.value = null

                    handleProduct(null, it.error)
                    handleNotice(null)
                }
            }
        }
    }

    /**
     * The old receipt goes into the subscription params alongside the sku.
     */
    private fun createPurchaseParamsForSubs(request: PurchaseRequest.Google.Subs): PurchaseParams.Google.Subs {
        return PurchaseParams.Google.Subs.Builder(request.activity).apply {
            setSku(request.sku)
            setOldReceipt(request.oldReceipt)
        }.build()
    }

    private fun createPurchaseParamsForInApp(request: PurchaseRequest.Google.NcItem): PurchaseParams.Google.NonConsume {
        return PurchaseParams.Google.NonConsume.Builder(request.activity).apply { setSku(request.sku) }.build()
    }

    /**
     * Unlike sync, this page load does not toggle the progress indicator.
     */
    override fun refreshPage() {
        helper.getPage {
            when (it) {
                is Result.Success -> {
                    val value = it.data
                    require(value is ProductPage.Interactive)
                    _banner.value = value.banner

                    handleProduct(value.products, it.state)
                    handleNotice(value.notices)

                    // After loading, a total subscription owned by another id prompts the user to
                    // log in.
                    if (productList.value.hasTotalSubsInOtherId()) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }

                is Result.Error -> {
                    _banner.value = null

                    handleProduct(null, it.error)
                    handleNotice(null)
                }
            }
        }
    }

    /**
     * A null or empty list posts the given state to loadPageError and keeps the old productList.
     * Otherwise the list is replaced, sorted by ascending sequence; sortedBy is stable, so
     * products with equal sequence keep their page order.
     */
    private fun handleProduct(products: List<Product.Interactive>?, state: State) {
        if (products.isNullOrEmpty()) {
            _loadPageError.value = state
        } else {
            _productList.value = products.sortedBy { it.sequence }
        }
    }

    /**
     * Notices are stored as given; null clears them.
     */
    private fun handleNotice(notices: List<Notice>?) {
        _noticeList.value = notices
    }

    /**
     * Restore action. On success it reloads products and notices and then posts either the login
     * prompt or restore_all_success; on error it posts only restore_all_fail.
     */
    override fun sync() {
        setProgress(true)
        helper.syncWithPage {
            setProgress(false)
            if (it is Result.Success) {
                val value = it.data
                require(value is ProductPage.Interactive)
                // A success with an empty list still reaches the success message below, after
                // handleProduct has posted loadPageError.
                handleProduct(value.products, it.state)
                handleNotice(value.notices)
                if (productList.value.hasTotalSubsInOtherId()) {
                    _resMessage.value = R.string.require_login_when_has_total_subs
                } else {
                    _resMessage.value = R.string.restore_all_success
                }
            } else if (it is Result.Error) {
                _resMessage.value = R.string.restore_all_fail
            }
        }
    }

    /**
     * Retrying variant of sync. tryCount must be at least 1, otherwise require throws
     * IllegalArgumentException before any work starts.
     */
    override fun sync(tryCount: Int) {
        require(tryCount > 0) { "value must be greater than 1." }

        setProgress(true)
        helper.syncWithPage {
            setProgress(false)
            if (it is Result.Success) {
                val value = it.data
                require(value is ProductPage.Interactive)
                handleProduct(value.products, it.state)
                handleNotice(value.notices)
                if (productList.value.hasTotalSubsInOtherId()) {
                    _resMessage.value = R.string.require_login_when_has_total_subs
                } else {
                    _resMessage.value = R.string.restore_all_success
                }
            } else if (it is Result.Error) {

                // Below MAX_RETRY, the error is paired with the next try count so the observer can
                // call sync again with it. At MAX_RETRY or above, only retryOver is posted.
                when (tryCount >= MAX_RETRY) {
                    true -> _retryOver.value = null
                    false -> _restoreError.value = it.error to (tryCount + 1)
                }
            }
        }
    }

    /**
     * Builds Google delete params for the sku and owner id, attaching a callback that ends
     * progress and posts a Korean success or failure text with the response data or error.
     */
    override fun deleteInAppAndOwnedItems(sku: String, ownerId: Long) {
        setProgress(true)

        val callback: (Result<DeleteOwnedItemsResponse>) -> Unit = {
            setProgress(false)

            _message.value = when (it) {
                is Result.Success -> "성공했어용\n ${it.data}"

                is Result.Error -> "삭제실패했어용 ${it.error}"
            }
        }

        val param = DeleteOwnedItemsParams.Google.Builder(sku)
                .setCallback(callback)
                .setOwnerId(ownerId)
                .build()
        // Progress stays on until the helper invokes the callback.
        helper.deleteInAppAndOwnedItems(param)
    }

    /**
     * Used when the product list already contains a total subscription; picks an outcome from the
     * product type, its subscribed flag, login state and id binding.
     */
    private inner class OwnedTotalSubsCaseHandler {

        /**
         * with(product) makes isTotalSubs, isNcItem and type resolve on the product. Total
         * subscription is tested before non-consumable item.
         */
        fun run(product: Product.Interactive, isLoggedIn: Boolean) = with(product) {
            when {
                isTotalSubs -> handleSubs(product, isLoggedIn)

                isNcItem -> handleNcItem(product, isLoggedIn)

                else -> {
                    if (isTest) {
                        _message.value = "Invalid product type!! $type"
                    }
                    _error.value = State.DEVELOPER_ERROR
                }
            }
        }

        private fun handleSubs(product: Product.Interactive, isLoggedIn: Boolean) {
            when (product.isSubscribed) {
                true -> handleSubscribedSubs(product, isLoggedIn)

                false -> handleUnSubscribedSubs(product, isLoggedIn)
            }
        }

        /**
         * Logged in: AlreadySubscribed if the subscription is bound to the current id, else
         * SubscribedTotalSubsByOtherPid. Logged out: the variant that also requires login.
         */
        private fun handleSubscribedSubs(product: Product.Interactive, isLoggedIn: Boolean) {

            if (isLoggedIn) {
                when (product.isBindingCurrentId) {
                    true -> _unPurchasableDialog.value =
                            product.apply {
                                purchaseStatus = Product.Interactive.UnPurchasableStatus.AlreadySubscribed.value
                            }

                    false -> _unPurchasableDialog.value =
                            product.apply {
                                purchaseStatus = Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                            }
                }
            } else {
                _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
                        }
            }
        }

        /**
         * Logged in, the purchase goes straight ahead unless another id holds a total
         * subscription. Logged out, a purchasable dialog asks for login first.
         */
        private fun handleUnSubscribedSubs(product: Product.Interactive, isLoggedIn: Boolean) {

            if (isLoggedIn) {
                when (productList.value.hasTotalSubsInOtherId()) {
                    true -> _unPurchasableDialog.value =
                            product.apply {
                                purchaseStatus = Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                            }

                    false -> _purchase.value = product
                }
            } else {
                _purchasableDialog.value =
                        product.apply {
                            purchaseStatus = Product.Interactive.PurchasableStatus.UnSubscribedSubsRequireLogin.value
                        }
            }
        }

        private fun handleNcItem(product: Product.Interactive, isLoggedIn: Boolean) {
            when {
                product.isSubscribed -> handlePurchasedNcItem(product, isLoggedIn)

                else -> handleNotPurchasedNcItem(product, isLoggedIn)
            }
        }

        /**
         * For a purchased item while logged in, binding to the current id gives AlreadyPurchased.
         * When another id holds a total subscription, every other case gives
         * SubscribedTotalSubsByOtherPid.
         */
        private fun handlePurchasedNcItem(product: Product.Interactive, isLoggedIn: Boolean) {

            if (isLoggedIn) {
                when (productList.value.hasTotalSubsInOtherId()) {
                    true -> when (product.isBindingNcItemByCurrentId) {
                        true -> _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus = Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                                }

                        false -> _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus =
                                            Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                                }
                    }

                    // Without another id's total subscription, an item bound to neither id is
                    // treated as an inconsistent state and reported as DEVELOPER_ERROR.
                    false -> when {
                        product.isBindingNcItemByCurrentId -> _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus = Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                                }

                        product.isBindingNcItemByOtherId -> _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus =
                                            Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                                }

                        else -> {
                            if (isTest) {
                                _message.value =
                                        "Invalid Nc Item State! isSubscribed : ${product.isSubscribed} / isBindingByCurrentId : ${product.isBindingCurrentId}"
                            }
                            _error.value = State.DEVELOPER_ERROR
                        }
                    }
                }
            } else {
                // When logged out, a purchased item is always shown as AlreadyPurchased, whichever
                // id it is bound to.
                _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                        }
            }
        }

        /**
         * An unpurchased item can still be bought alongside a total subscription. The status tells
         * whether that subscription belongs to the current id, and logging out turns it into a
         * login-required refusal.
         */
        private fun handleNotPurchasedNcItem(product: Product.Interactive, isLoggedIn: Boolean) {

            if (isLoggedIn) {
                when (productList.value.hasTotalSubsInCurrentId()) {
                    true -> _purchasableDialog.value =
                            product.apply {
                                purchaseStatus =
                                        Product.Interactive.PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
                            }
                    false -> _purchasableDialog.value =
                            product.apply {
                                purchaseStatus =
                                        Product.Interactive.PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
                            }
                }
            } else {
                _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus =
                                    Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
                        }
            }
        }
    }

    /**
     * Used when the product list holds no total subscription; items held by another id then decide
     * between direct purchase and a dialog.
     */
    private inner class AbsentTotalSubsCaseHandler {

        fun run(product: Product.Interactive, isLoggedIn: Boolean) {
            when {
                product.isTotalSubs -> handleSubs(product, isLoggedIn)

                product.isNcItem -> handleNcItem(product, isLoggedIn)

                else -> {
                    if (isTest) {
                        _message.value = "Invalid product type!! ${product.type}"
                    }
                    _error.value = State.DEVELOPER_ERROR
                }
            }
        }

        /**
         * Logged in: a non-consumable item held by another id adds a confirmation dialog,
         * otherwise the purchase starts directly. Logged out: a dialog requires login before
         * buying a total subscription.
         */
        private fun handleSubs(product: Product.Interactive, isLoggedIn: Boolean) {

            when {
                isLoggedIn -> {
                    when (productList.value.hasNcItemInOtherId()) {
                        true -> _purchasableDialog.value =
                                product.apply {
                                    purchaseStatus =
                                            Product.Interactive.PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value
                                }
                        false -> _purchase.value = product
                    }
                }

                else -> {
                    _purchasableDialog.value =
                            product.apply {
                                purchaseStatus =
                                        Product.Interactive.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
                            }
                }
            }
        }

        /**
         * Logged-in cases are resolved by binding: bound to another id is refused with a login
         * hint, bound to the current id is AlreadyPurchased. An item bound to neither id is
         * purchasable, through a dialog only if another id holds some non-consumable item.
         */
        private fun handleNcItem(product: Product.Interactive, isLoggedIn: Boolean) {

            when {
                isLoggedIn -> {
                    when (productList.value.hasNcItemInOtherId()) {
                        true -> when {
                            product.isBindingNcItemByOtherId -> _unPurchasableDialog.value =
                                    product.apply {
                                        purchaseStatus =
                                                Product.Interactive.UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value
                                    }

                            product.isBindingNcItemByCurrentId -> _unPurchasableDialog.value =
                                    product.apply {
                                        purchaseStatus =
                                                Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                                    }

                            else -> _purchasableDialog.value =
                                    product.apply {
                                        purchaseStatus =
                                                Product.Interactive.PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value
                                    }
                        }

                        false -> when {
                            product.isBindingNcItemByCurrentId -> _unPurchasableDialog.value =
                                    product.apply {
                                        purchaseStatus =
                                                Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                                    }

                            else -> _purchase.value = product
                        }
                    }
                }

                // Reached only when logged out. A subscribed item is refused as AlreadyPurchased,
                // while an unsubscribed one is purchased directly without asking for login.
                product.isSubscribed -> _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus =
                                    Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                        }

                else -> _purchase.value = product
            }
        }
    }
}
