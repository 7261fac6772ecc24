/*
 * Hosts the interactive product screen. onCreate first gets a ProductViewModel for
 * Product.Interactive, then connects three delegates to it: one observes LiveData for messages,
 * errors, dialogs and progress, one handles activity results and saved state, and one places the
 * product fragment. The view model has to be bound first because each delegate's helper is given
 * it.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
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

    override fun getLayoutId() = R.layout.activity_product

    private lateinit var liveDataDelegate: ActivityLiveDataDelegate

    private lateinit var viewModel: ProductViewModel<Product.Interactive>

    private lateinit var activityResultDelegate: ActivityResultDelegate

    lateinit var fragmentDelegate: MembershipFragmentDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the delegates below because they read the lateinit viewModel; calling
        // them earlier would throw UninitializedPropertyAccessException.
        bindViewModel()


        liveDataDelegate = ActivityLiveDataDelegate(
            MembershipActivityLiveDataHelperImpl(
                this,
                viewModel,
                getPinkfongId()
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
            observeProgress(findViewById(R.id.progress))
        }

        activityResultDelegate = ActivityResultDelegate(
            ActivityResultHelperImpl(
                viewModel,
                getPinkfongId()
            )
        ).apply {
            // Receives savedInstanceState so the delegate can restore what its saveInstanceState
            // stored in onSaveInstanceState.
            init(this@ProductActivity, savedInstanceState)
        }

        fragmentDelegate = MembershipFragmentDelegate(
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
        activityResultDelegate.saveInstanceState(outState)
    }

    /**
     * Results from launched activities go to the result delegate after the base class has handled
     * them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultDelegate.performActivityResult(
            this,
            requestCode,
            resultCode,
            data
        )
    }

    /**
     * The factory supplies a Google helper built from the application context. The provider
     * returns a ProductViewModelImpl that is kept across configuration changes.
     */
    private fun bindViewModel() {
        viewModel = ViewModelProvider(
            this,
            ProductViewModelFactory(
                GoogleHelperFactory.create(applicationContext)
            )
        ).get(ProductViewModelImpl::class.java)
    }

    override fun finish() {
        // The fixed result code 103 is set every time the activity finishes, whatever happened
        // on screen.
        setResult(103)
        super.finish()
    }

}
