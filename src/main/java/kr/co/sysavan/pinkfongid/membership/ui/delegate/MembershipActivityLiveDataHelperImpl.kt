/*
 * Connects a ProductViewModel's LiveData streams to on-screen feedback in a FragmentActivity.
 * Messages become toasts, error states open StateDialogFactory dialogs, and dialog choices call
 * back into the view model to sync, purchase or log in, while a Boolean stream drives a progress
 * view. Each observe method registers one observer bound to the activity's lifecycle, so callbacks
 * run only while the activity is active and stop once it is destroyed. Calling a method twice adds
 * a second observer and doubles the reaction.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * T must match the view model's product type, because products coming back from the purchasable
 * dialog are cast to T unchecked before being handed to the view model.
 */
class MembershipActivityLiveDataHelperImpl<T : Product>(
    private val activity: FragmentActivity,
    private val viewModel: ProductViewModel<T>,
    private val pinkfongId: PinkfongID
) : MembershipActivityLiveDataHelper {

    override fun observeMessage() {
        viewModel.message.observe(activity, Observer { msg ->
            activity.toast(msg)
        })
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity, Observer {
            activity.toast(it)
        })
    }

    override fun observePurchaseError() {
        this.viewModel.purchaseError.observe(activity, Observer {
            handlePurchaseError(it)
        })
    }

    override fun observeRestoreError() {
        viewModel.restoreError.observe(activity, Observer{
            // The restore error arrives as a pair of state and try count. A Retry choice passes
            // that same count back to sync, so each retry continues the view model's count instead
            // of restarting it.
            val state = it.first
            val tryCount = it.second
            val params = StateDialogFactory.Params(activity, state) { case ->
                when (case) {
                    StateDialogFactory.Case.Retry -> {
                        viewModel.sync(tryCount)
                    }
                    else -> {}
                }
            }
            StateDialogFactory.show(params)
        })
    }

    override fun observeRetry() {
        this.viewModel.retryOver.observe(activity, Observer {
            val params = StateDialogFactory.Params(activity, State.RETRY_OVER)
            StateDialogFactory.show(params)
        })
    }

    override fun observeError() {
        viewModel.error.observe(activity, Observer {
            val params = StateDialogFactory.Params(activity, it)
            StateDialogFactory.show(params)
        })
    }

    override fun observeShowKidsLockAfterPurchase() {
        viewModel.showKidsLockAfterPurchase.observe(activity, Observer { request ->
            KidsLock(activity, {
                viewModel.purchase(request)
            }).show()
        })
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity, Observer {
            val params = PurchasableDialogFactory.Params(activity, it) { data ->
                val errorMsg = "Product Null When Purchase"
                // Both purchase cases need a product from the dialog data. A null product aborts
                // with a toast, which shows the raw error text only when
                // MembershipManager.isTest() is true and a fixed user message otherwise.
                when (data.case) {
                    PurchasableDialogFactory.Case.Purchase -> {
                        val product = data.product
                        if (product != null) {
                            // The cast is unchecked, so a product of another subtype would only
                            // fail later, where the view model uses it as T.
                            viewModel.showKidsLockWhenPurchase(activity, product as T)
                        } else activity.toast(if (MembershipManager.isTest()) errorMsg else "알 수 없는 에러가 발생했습니다. 다시 시도해주세요.")
                    }
                    PurchasableDialogFactory.Case.LoginWhenPurchase -> {
                        val product = data.product
                        if (product != null) {
                            viewModel.loginAndPurchase(activity, product as T)
                        } else activity.toast(if (MembershipManager.isTest()) errorMsg else "알 수 없는 에러가 발생했습니다. 다시 시도해주세요.")
                    }
                    else -> {}
                }
            }

            PurchasableDialogFactory.show(params)
        })
    }

    override fun observeUnPurchasableDialog() {
        viewModel.unPurchasableDialog.observe(activity, Observer {
            val params = UnPurchasableDialogFactory.Params(activity, it){
                when(it){
                    UnPurchasableDialogFactory.Case.Login -> {
                        // Login is started with RequestCode.Login.code, so the activity's result
                        // handling must recognise that code.
                        pinkfongId.login(activity, RequestCode.Login.code)
                    }
                    else -> {}
                }
            }
            UnPurchasableDialogFactory.show(params)
        })
    }

    override fun observeProgress(view: View) {
        this.viewModel.progress.observe(activity, Observer {
            // false uses GONE rather than INVISIBLE, so the hidden progress view also gives up its
            // layout space.
            view.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        })
    }

    // HTTP, sync and developer errors get a retry dialog; the rest are shown as a toast.
    private fun handlePurchaseError(state: State) {
        when {
            // Branches are tried in order and the first match wins, so an HTTP error state gets
            // the retry dialog even if it also equals a state listed further down.
            state.isHttpError || state == State.SYNC_ERROR || state == State.DEVELOPER_ERROR -> {
                val params = StateDialogFactory.Params(activity, state) { case ->
                    when (case) {
                        StateDialogFactory.Case.Retry -> {
                            // Unlike the restore path, a retry after a purchase error always calls
                            // sync with a fixed 1 instead of a count from the error.
                            viewModel.sync(1)
                        }
                        else -> {}
                    }
                }
                StateDialogFactory.show(params)
            }
            state == State.ITEM_UNAVAILABLE -> {
                activity.toast(activity.getString(R.string.membership_item_unavailable))
            }
            state == State.SERVICE_DISCONNECTED -> {
                activity.toast(activity.getString(R.string.membership_googleplay_disconnected))
            }
            state == State.USER_CANCEL -> {
                // user cancelled: nothing to show
            }
            else -> {
                // Any state not matched above, for example one added to State later, falls through
                // to a generic toast, with the state's name shown only in test mode.
                activity.toast(
                    if (MembershipManager.isTest()) {
                        "Handle purchase Error ${state}"
                    } else {
                        "알 수 없는 에러가 발생했습니다."
                    }
                )
            }
        }
    }
}
