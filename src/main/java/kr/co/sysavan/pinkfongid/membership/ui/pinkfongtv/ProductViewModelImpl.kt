/*
 * Decides, for a tapped Pinkfong TV product, whether to start a purchase, show a purchasable or
 * unpurchasable dialog, or raise an error, and runs purchases, page loads and restores through the
 * helper. purchaseOrShowDialog first screens products whose own flags already call for a dialog,
 * then hands off to one of three inner handlers chosen by what the current product list owns. Each
 * handler weighs product type, login state and which account holds a subscription. Every outcome
 * leaves through the base class's underscore-prefixed holders. Helper calls report back in
 * callbacks that refill productList, which the handlers later read.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus.RequireLoginWhenPurchaseTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.AlreadySubsSubscribed
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPid
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPid
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.State.DEVELOPER_ERROR
import kr.co.sysavan.pinkfongid.membership.data.State.OK
import kr.co.sysavan.pinkfongid.membership.data.State.SYNC_ERROR
import kr.co.sysavan.pinkfongid.membership.data.getProduct
import kr.co.sysavan.pinkfongid.membership.data.hasAnySubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubs
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * Works only with Product.Ptv items and Google subscription requests; the helper is kept so the
 * purchase and refresh methods can call it directly.
 */
class ProductViewModelImpl(private val helper: MembershipHelper) :
    ProductViewModel<Product.Ptv>(helper) {

    /**
     * The three handlers are inner classes created once and hold no state of their own, so they
     * read productList and post to the outer holders directly.
     */
    private val ownedTotalSubsCaseHandler = OwnedTotalSubsCaseHandler()
    private val ownedPtvSubsCaseHandler = OwnedPtvSubsCaseHandler()
    private val absentSubsCaseHandler = AbsentSubsCaseHandler()

    /**
     * The product must be one taken from productList, since the handlers compare it with flags
     * derived from that list. If the list holds both a total and a PTV subscription, the
     * total-subscription handler wins because its branch comes first.
     */
    fun purchaseOrShowDialog(product: Product.Ptv, isLoggedIn: Boolean) {
        // Products flagged for a direct dialog stop here, before the inApp check and before any
        // list-based branching.
        if (handleUnnecessaryCheckState(product)) return
        // A null inApp means there is no store item to buy, so only a string resource message is
        // posted.
        if (product.inApp == null) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }
        val list = productList.value
        when {
            list.hasTotalSubs() -> ownedTotalSubsCaseHandler.run(product, isLoggedIn)
            list.hasPtvSubs() -> ownedPtvSubsCaseHandler.run(product, isLoggedIn)
            else -> absentSubsCaseHandler.run(product, isLoggedIn)
        }
    }

    /**
     * Returns true when a dialog was posted, which tells the caller to stop. The Boolean or calls
     * are not short-circuit, so every flag is read. The first branch takes priority: a product
     * that is both isDifferentMarket and isScheduledSale gets the purchasable dialog.
     */
    private fun handleUnnecessaryCheckState(product: Product.Ptv): Boolean {
        product.run {
            when {
                isDifferentMarket or isMultiSubscribe -> {
                    _purchasableDialog.value = this
                }
                (isScheduledSale or isReadyForDownUpGrade or isReadyForDownUpGradeFromOtherStore)
                        or (isSubscribedFromOtherStores or isNotSupportedCountry) -> {
                    _unPurchasableDialog.value = this
                }
                else -> return false
            }
        }
        return true
    }

    /**
     * Used when the list already owns a total subscription; a PTV product can then conflict with
     * it, and a total product may be a repeat or an upgrade.
     */
    private inner class OwnedTotalSubsCaseHandler {
        fun run(product: Product.Ptv, isLoggedIn: Boolean) {
            when {
                product.isPtvSubs -> handlePtvSubs(product, isLoggedIn)
                product.isTotalSubs -> handleTotalSubs(product, isLoggedIn)
                // Test builds get a readable message naming the product type; other builds post
                // DEVELOPER_ERROR for a product that is neither PTV nor total.
                MembershipManager.isTest() -> _message.value = "상품 type error. ${product.type}"
                else -> _error.value = DEVELOPER_ERROR
            }
        }

        private fun handlePtvSubs(product: Product.Ptv, isLoggedIn: Boolean) {
            if (isLoggedIn) {
                handlePtvSubsWithLoggedIn(product)
            } else {
                // Logged out, a PTV purchase is refused with a login prompt because the list's
                // total subscription cannot be tied to an account yet.
                _unPurchasableDialog.value =
                    product.apply {
                        // apply writes purchaseStatus onto the passed product object itself and
                        // then publishes that same object.
                        purchaseStatus = SubscribedTotalSubsByOtherPidAndRequireLogin.value
                    }
            }
        }

        /**
         * When the list reports no total subscription for either the current or another id,
         * neither branch matches and nothing is posted.
         */
        private fun handlePtvSubsWithLoggedIn(product: Product.Ptv) {
            val list = productList.value
            when {
                list.hasTotalSubsInCurrentId() -> {
                    // With a total subscription on this id, a PTV product already bound to this id
                    // is refused; otherwise it can still be bought after a confirmation dialog.
                    if (product.isBindingPtvSubsByCurrentId) {
                        _unPurchasableDialog.value =
                            product.apply {
                                purchaseStatus = AlreadySubsSubscribed.value
                            }
                    } else {
                        _purchasableDialog.value =
                            product.apply {
                                purchaseStatus = SubscribedTotalSubsByCurrentPidButCanPurchase.value
                            }
                    }
                }
                list.hasTotalSubsInOtherId() -> {
                    _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = SubscribedTotalSubsByOtherPid.value
                        }
                }
            }
        }

        private fun handleTotalSubs(product: Product.Ptv, isLoggedIn: Boolean) {
            if (isLoggedIn) {
                handleTotalSubsWithLoggedIn(product)
            } else {
                _unPurchasableDialog.value =
                    product.apply {
                        purchaseStatus = SubscribedTotalSubsByOtherPidAndRequireLogin.value
                    }
            }
        }

        /**
         * A subscribed product is always refused, with a status telling whether this id or another
         * one owns it.
         */
        private fun handleTotalSubsWithLoggedIn(product: Product.Ptv) {
            when {
                product.isSubscribed -> {
                    _unPurchasableDialog.value =
                        when {
                            product.isBindingCurrentId -> {
                                product.apply {
                                    purchaseStatus = AlreadySubsSubscribed.value
                                }
                            }
                            else -> {
                                product.apply {
                                    purchaseStatus = SubscribedTotalSubsByOtherPid.value
                                }
                            }
                        }
                }
                // An unsubscribed total product with a total subscription on the current id goes
                // straight to purchase; every other case is refused as owned by another id.
                productList.value.hasTotalSubsInCurrentId() -> _purchase.value = product
                else -> {
                    _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = SubscribedTotalSubsByOtherPid.value
                        }
                }
            }
        }
    }

    /**
     * Used when the list owns a PTV subscription but no total one, as purchaseOrShowDialog checks
     * total first.
     */
    private inner class OwnedPtvSubsCaseHandler {
        fun run(product: Product.Ptv, isLoggedIn: Boolean) {
            when {
                product.isPtvSubs -> handlePtvSubs(product, isLoggedIn)
                product.isTotalSubs -> handleTotalSubs(product, isLoggedIn)
                MembershipManager.isTest() -> _message.value = "상품 type error. ${product.type}"
                else -> _error.value = DEVELOPER_ERROR
            }
        }

        private fun handlePtvSubs(product: Product.Ptv, isLoggedIn: Boolean) {
            if (isLoggedIn) {
                handlePtvSubsWithLoggedIn(product)
            } else {
                handlePtvSubsWithLoggedOut(product)
            }
        }

        /**
         * Owning the PTV subscription on this id allows buying any other PTV product directly;
         * owning it on another id blocks it. If neither holds, nothing is posted.
         */
        private fun handlePtvSubsWithLoggedIn(product: Product.Ptv) {
            val list = productList.value
            when {
                list.hasPtvSubsInCurrentId() -> {
                    when {
                        product.isSubscribed -> {
                            _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus = AlreadySubsSubscribed.value
                                }
                        }
                        else -> {
                            _purchase.value = product
                        }
                    }
                }
                list.hasPtvSubsInOtherId() -> {
                    _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = SubscribedPtvSubsByOtherPid.value
                        }
                }
            }
        }

        /**
         * Logged out, a subscribed product is refused either as already owned or with a login
         * prompt. An unsubscribed one is refused only when another id owns a PTV subscription, and
         * otherwise purchased.
         */
        private fun handlePtvSubsWithLoggedOut(product: Product.Ptv) {
            when {
                product.isSubscribed -> {
                    when {
                        product.isBindingPtvSubsByCurrentId -> {
                            _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus = AlreadySubsSubscribed.value
                                }
                        }
                        else -> {
                            _unPurchasableDialog.value =
                                product.apply {
                                    purchaseStatus = SubscribedPtvSubsByOtherPidAndRequireLogin.value
                                }
                        }
                    }
                }
                productList.value.hasPtvSubsInOtherId() -> {
                    _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = SubscribedPtvSubsByOtherPidAndRequireLogin.value
                        }
                }
                else -> _purchase.value = product
            }
        }

        /**
         * Logged out, an unsubscribed total product gets a purchasable dialog asking for login,
         * while a subscribed one is refused with a login prompt.
         */
        private fun handleTotalSubs(product: Product.Ptv, isLoggedIn: Boolean) {
            if (isLoggedIn) {
                handleTotalSubsWithLoggedIn(product)
            } else {
                if (product.isSubscribed) {
                    _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = SubscribedTotalSubsByOtherPidAndRequireLogin.value
                        }
                } else {
                    _purchasableDialog.value =
                        product.apply {
                            purchaseStatus = RequireLoginWhenPurchaseTotalSubs.value
                        }
                }
            }
        }

        /**
         * An unsubscribed total product is purchased when this id owns the PTV subscription and
         * refused when another id does; if neither is true, nothing is posted.
         */
        private fun handleTotalSubsWithLoggedIn(product: Product.Ptv) {
            when {
                product.isSubscribed -> {
                    _unPurchasableDialog.value =
                        when {
                            product.isBindingCurrentId -> {
                                product.apply {
                                    purchaseStatus = AlreadySubsSubscribed.value
                                }
                            }
                            else -> {
                                product.apply {
                                    purchaseStatus = SubscribedTotalSubsByOtherPid.value
                                }
                            }
                        }
                }
                productList.value.hasPtvSubsInCurrentId() -> _purchase.value = product
                productList.value.hasPtvSubsInOtherId() -> {
                    _unPurchasableDialog.value =
                        product.apply {
                            purchaseStatus = SubscribedPtvSubsByOtherPid.value
                        }
                }
            }
        }
    }

    /**
     * With no subscription in the list there is no ownership to check: PTV products are bought at
     * once, and total products only need a login.
     */
    private inner class AbsentSubsCaseHandler {
        fun run(product: Product.Ptv, isLoggedIn: Boolean) {
            when {
                product.isPtvSubs -> _purchase.value = product
                product.isTotalSubs -> {
                    if (isLoggedIn) {
                        _purchase.value = product
                    } else {
                        _purchasableDialog.value =
                            product.apply {
                                purchaseStatus = RequireLoginWhenPurchaseTotalSubs.value
                            }
                    }
                }
                MembershipManager.isTest() -> _message.value = "상품 type error. ${product.type}"
                else -> _error.value = DEVELOPER_ERROR
            }
        }
    }

    /**
     * Builds the same request as purchase but posts it to _showKidsLockAfterPurchase instead of
     * buying, so the caller can run the lock step and then call purchase(request).
     */
    override fun showKidsLockWhenPurchase(activity: Activity, product: Product.Ptv) {
        product.run {
            // Inside run, inApp and type are the product's own properties.
            val oldReceipt = OldReceipt.Google.create(inApp)
            val request = PurchaseRequest.Google.create(
                activity,
                product,
                oldReceipt
            )
            // A null request is treated as a setup error; the detailed message is posted only in
            // test builds, and DEVELOPER_ERROR is posted in every build.
            if (request == null) {
                if (MembershipManager.isTest()) {
                    _message.value = "Purchase Request error. $type, $inApp"
                }
                _error.value = DEVELOPER_ERROR
                return
            }
            _showKidsLockAfterPurchase.value = request
        }
    }

    override fun purchase(activity: Activity, product: Product.Ptv) {
        product.run {
            val oldReceipt = OldReceipt.Google.create(inApp)
            val request = PurchaseRequest.Google.create(
                activity,
                product,
                oldReceipt
            )
            if (request == null) {
                if (MembershipManager.isTest()) {
                    _message.value = "Purchase Request error. $type, $inApp"
                }
                _error.value = DEVELOPER_ERROR
                return
            }
            // Delegates to the overload that takes a request, which starts the progress state and
            // calls the helper.
            purchase(request)
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // Only Google subscription requests are accepted; any other request type throws
        // IllegalArgumentException before progress is shown.
        require(request is PurchaseRequest.Google.Subs)
        setProgress(true)
        val params = PurchaseParams.Google.Subs.Builder(request.activity)
            .setSku(request.sku)
            .setOldReceipt(request.oldReceipt)
            .build()
        // Progress is turned off first in the callback, on every result path, to match the
        // setProgress(true) above.
        helper.purchaseAndRefreshPage(params) { result ->
            setProgress(false)
            when (result) {
                is Result.Success -> {
                    when (result.state) {
                        OK -> {
                            val data = result.data
                            require(data is ProductPage.Ptv)
                            // A successful purchase replaces the list with the refreshed page
                            // sorted by sequence, so later handler checks see the new ownership;
                            // null products store null.
                            _productList.value = data.products?.sortedBy { it.sequence }
                        }
                        // SYNC_ERROR is passed on as it is, and any other non-OK success state is
                        // reported as DEVELOPER_ERROR.
                        SYNC_ERROR -> _purchaseError.value = SYNC_ERROR
                        else -> _purchaseError.value = DEVELOPER_ERROR
                    }
                }
                is Result.Error -> {
                    _purchaseError.value = result.error
                }
            }
        }
    }

    /**
     * Only hands the product to _purchaseAfterLogin and starts nothing itself.
     */
    override fun loginAndPurchase(activity: Activity, product: Product.Ptv) {
        _purchaseAfterLogin.value = product
    }

    /**
     * Syncs the page, then looks up sku in the refreshed list and runs the usual decision on it.
     * If the sku is not in the list, nothing further happens.
     */
    override fun refreshAndPurchase(activity: Activity, sku: String, isLoggedIn: Boolean) {
        setProgress(true)
        helper.syncWithPage { result ->
            setProgress(false)
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    require(data is ProductPage.Ptv)
                    _banner.value = data.banner
                    // handleProduct runs before the lookup so the lookup sees the new list; when
                    // the page has no products the list is left as it was and the lookup uses the
                    // previous contents.
                    handleProduct(data.products, result.state)
                    handleNotice(data.notices)
                    productList.value?.getProduct(sku)?.let {
                        purchaseOrShowDialog(it, isLoggedIn)
                    }
                }
                is Result.Error -> {
                    _banner.value = null
                    handleProduct(null, result.error)
                    handleNotice(null)
                }
            }
        }
    }

    /**
     * Unlike the sync methods, this load does not toggle progress.
     */
    override fun refreshPage() {
        helper.getPage { result ->
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    require(data is ProductPage.Ptv)
                    _banner.value = data.banner
                    handleProduct(data.products, result.state)
                    handleNotice(data.notices)
                    // After a successful load, a subscription owned by another id triggers the
                    // login prompt message.
                    if (productList.value.hasAnySubsInOtherId()) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }
                is Result.Error -> {
                    _banner.value = null
                    handleProduct(null, result.error)
                    handleNotice(null)
                }
            }
        }
    }

    /**
     * Null or empty products leave the current list untouched and post the given state as the load
     * error, whatever that state is; otherwise the list is replaced, sorted by sequence.
     */
    private fun handleProduct(products: List<Product.Ptv>?, state: State) {
        if (products.isNullOrEmpty()) {
            _loadPageError.value = state
        } else {
            _productList.value = products.sortedBy { it.sequence }
        }
    }

    private fun handleNotice(notices: List<Notice>?) {
        _noticeList.value = notices
    }

    /**
     * A restore run: success posts the login prompt when another id owns a subscription and a
     * success message otherwise, while any error posts the failure message.
     */
    override fun sync() {
        setProgress(true)
        helper.syncWithPage { result ->
            setProgress(false)
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    require(data is ProductPage.Ptv)
                    handleProduct(data.products, result.state)
                    handleNotice(data.notices)
                    _resMessage.value = if (productList.value.hasAnySubsInOtherId()) {
                        R.string.require_login_when_has_total_subs
                    } else {
                        R.string.restore_all_success
                    }
                }
                is Result.Error -> {
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    companion object {
        /**
         * Upper limit of attempts for sync(tryCount).
         */
        private const val MAX_RETRY = 5
    }

    /**
     * tryCount is the number of the current attempt and must be positive. On error the callback
     * either signals retryOver or posts the error with the next attempt number for the caller to
     * retry.
     */
    override fun sync(tryCount: Int) {
        require(tryCount > 0) { "value must be greater than 1." }
        setProgress(true)
        helper.syncWithPage { result ->
            setProgress(false)
            when (result) {
                is Result.Success -> {
                    val data = result.data
                    require(data is ProductPage.Ptv)
                    handleProduct(data.products, result.state)
                    handleNotice(data.notices)
                    _resMessage.value = if (productList.value.hasAnySubsInOtherId()) {
                        R.string.require_login_when_has_total_subs
                    } else {
                        R.string.restore_all_success
                    }
                }
                is Result.Error -> {
                    // With MAX_RETRY = 5, tryCount 5 ends retries by posting null to _retryOver,
                    // while tryCount 2 posts the error paired with 3.
                    val isMaxRetry = tryCount >= MAX_RETRY
                    when {
                        isMaxRetry -> {
                            _retryOver.value = null
                        }
                        else -> {
                            _restoreError.value = result.error to tryCount + 1
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels all pending helper work when the model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        helper.cancelAll()
    }
}
