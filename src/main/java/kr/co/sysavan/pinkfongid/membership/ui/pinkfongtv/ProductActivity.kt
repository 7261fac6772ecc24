/*
 * Hosts the Pinkfong TV product screen. onCreate builds a ProductViewModel for Product.Ptv, then
 * wires three delegates around it: one observes LiveData to show messages, errors, dialogs and
 * progress; one handles activity results and saved state; one shows the product fragment.
 * bindViewModel must run first, because every delegate is built with the view model. The result
 * delegate is fed from onSaveInstanceState and onActivityResult, so onCreate must create it before
 * either callback can arrive.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar

import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.helper.GoogleHelperFactory
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipFragmentDelegate

class ProductActivity : BaseProductActivity() {

    override fun getLayoutId(): Int = R.layout.activity_product

    private lateinit var liveDataDelegate: ActivityLiveDataDelegate
    private lateinit var activityResultDelegate: ActivityResultDelegate
    lateinit var fragmentDelegate: MembershipFragmentDelegate
    private lateinit var viewModel: ProductViewModel<Product.Ptv>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // viewModel is lateinit, so reading it before this call would throw
        // UninitializedPropertyAccessException.
        bindViewModel()

        liveDataDelegate = ActivityLiveDataDelegate(
            MembershipActivityLiveDataHelperImpl(
                this,
                viewModel,
                pinkfongId
            )
        ).apply {
            observeMessage()
            observeResMessage()
            observePurchaseError()
            observeRestoreError()
            observeRetry()
            observeError()
            observeShowKidsLockAfterPurchase()
            observePurchasableDialog()
            observeUnPurchasableDialog()
            // findViewById returns null if the layout has no R.id.progress, and the generic call
            // gives that null to observeProgress.
            observeProgress(findViewById<ProgressBar>(R.id.progress))
        }

        activityResultDelegate = ActivityResultDelegate(
            ActivityResultHelperImpl(
                viewModel,
                pinkfongId
            )
        ).apply {
            // Passing savedInstanceState lets the delegate read back what saveInstanceState wrote
            // before the activity was recreated.
            init(this@ProductActivity, savedInstanceState)
        }

        fragmentDelegate =
            MembershipFragmentDelegate(
                MembershipFragmentHelperImpl(
                    this,
                    viewModel
                )
            ).apply {
                if (savedInstanceState == null) showProductFragment()
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the delegate's state into the same bundle that init receives on the next
        // onCreate.
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded with this activity, so the delegate decides which request
        // codes it handles.
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    private fun bindViewModel() {
        // The provider is scoped to this activity, so it returns the existing ProductViewModelImpl
        // after a configuration change. The factory is used only when none exists yet, and the
        // implementation class is requested but stored as the interface type.
        val factory = ProductViewModelFactory(GoogleHelperFactory.create(applicationContext))
        viewModel = ViewModelProvider(this, factory)
            .get(ProductViewModelImpl::class.java)
    }

    override fun finish() {
        setResult(103)
        super.finish()
    }
}
