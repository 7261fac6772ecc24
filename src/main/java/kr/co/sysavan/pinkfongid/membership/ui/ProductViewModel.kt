/*
 * Holds the observable state of a membership product page and forwards pre-live mode and the rg
 * token to MembershipHelper. Each value has a protected mutable field that subclasses write and a
 * public read-only LiveData that the UI observes. Page data such as the banner, products, notices
 * and load errors use MutableLiveData. Progress, messages, purchase steps and errors go through
 * SingleLiveEvent. Clearing the ViewModel calls helper.cancelAll.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.util.SingleLiveEvent

abstract class ProductViewModel<T : Product>(private val helper: MembershipHelper) :
        ViewModel(), MembershipPage<T>
{
    protected val _banner = MutableLiveData<ImageUrl>()

    val banner: LiveData<ImageUrl> = _banner

    protected val _productList = MutableLiveData<List<T>>()

    val productList: LiveData<List<T>> = _productList

    protected val _noticeList = MutableLiveData<List<Notice>>()

    val noticeList: LiveData<List<Notice>> = _noticeList

    protected val _progress = SingleLiveEvent<Boolean>()

    val progress: LiveData<Boolean> = _progress

    protected val _message = SingleLiveEvent<String>()

    val message: LiveData<String> = _message

    protected val _resMessage = SingleLiveEvent<Int>()

    val resMessage: LiveData<Int> = _resMessage

    protected val _loadPageError = MutableLiveData<State>()

    val loadPageError: LiveData<State> = _loadPageError

    protected val _purchase = SingleLiveEvent<T>()

    val purchase: LiveData<T> = _purchase

    protected val _purchaseAfterLogin = SingleLiveEvent<T>()

    val purchaseAfterLogin: LiveData<T> = _purchaseAfterLogin

    protected val _purchaseError = SingleLiveEvent<State>()

    val purchaseError: LiveData<State> = _purchaseError

    protected val _showKidsLockAfterPurchase = SingleLiveEvent<PurchaseRequest>()

    val showKidsLockAfterPurchase: LiveData<PurchaseRequest> = _showKidsLockAfterPurchase

    protected val _restoreError = SingleLiveEvent<Pair<State, Int>>()

    val restoreError: LiveData<Pair<State, Int>> = _restoreError

    protected val _retryOver = SingleLiveEvent<Any>()

    val retryOver: LiveData<Any> = _retryOver

    protected val _error = SingleLiveEvent<State>()

    val error: LiveData<State> = _error

    protected val _purchasableDialog = SingleLiveEvent<T>()

    val purchasableDialog: LiveData<T> = _purchasableDialog

    protected val _unPurchasableDialog = SingleLiveEvent<T>()

    val unPurchasableDialog: LiveData<T> = _unPurchasableDialog

    /**
     * Assigns value directly, so it must be called on the main thread, as LiveData requires for
     * setValue.
     */
    protected fun setProgress(isProgress: Boolean)
    {
        _progress.value = isProgress
    }

    /**
     * No local copy is kept; every read and write goes straight to helper, so pages that share one
     * helper see the same mode.
     */
    override var isPreLiveMode: Boolean
        get() = helper.isPreLiveMode()
        set(value)
        {
            helper.setPreLiveMode(value)
        }

    /**
     * Read from helper on every access and may be null.
     */
    override val rgToken: String?
        get() = helper.getRgToken()

    override fun onCleared()
    {
        // super.onCleared runs first, then helper.cancelAll. A subclass that overrides this must
        // keep the super call, or the cancellation is lost.
        super.onCleared()

        helper.cancelAll()
    }
}
