/*
 * Binds a ProductViewModel's LiveData streams to a fragment's lifecycle and sends each emission to
 * its target. Product lists are wrapped in bundles that carry login state and are pushed to the
 * adapter. Load errors swap in a failure placeholder. Banner and notice values go to caller
 * callbacks, and purchases start the view model's kids-lock flow. Each observe method adds a new
 * observer per call, so each should be called once per fragment.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductBundle
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.FailedProduct
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class ProductFragmentLiveDataHelperImpl<T : Product>(
    private val fragment: Fragment,
    private val viewModel: ProductViewModel<T>,
    private val pinkfongId: PinkfongID,
    private val listAdapter: BaseProductListAdapter
): ProductFragmentLiveDataHelper {

    /**
     * Each emission reads login state once and applies it to every bundle, so the adapter shows
     * login as of that emission.
     */
    override fun observeProductList() {
        viewModel.productList.observe(fragment, Observer<List<T>> {
            val loggedIn = pinkfongId.isLoggedIn
            val productList = it?.map { product ->
                when (product) {
                    is Product.Ptv -> ProductBundle.Ptv(product, loggedIn)
                    is Product.Interactive -> ProductBundle.Interactive(product, loggedIn)
                    else -> {
                        // The labelled return drops the whole emission, including products already
                        // mapped before the unknown one. The toast appears only in test mode.
                        if (MembershipManager.isTest()) {
                            fragment.requireContext().toast("Product Type Error!")
                        }
                        // Unknown product type: leave the adapter untouched
                        return@Observer
                    }
                }
            }

            // A null list from the view model reaches the adapter as null through the safe call.
            listAdapter.setProducts(productList)
        })
    }

    override fun observeLoadPageError() {
        viewModel.loadPageError.observe(fragment, Observer<State> {
            // The emitted State is ignored; any error replaces the list with the default failure
            // item.
            listAdapter.setProducts(FailedProduct.default)
        })
    }

    override fun observeBanner(onChange: ((ImageUrl?) -> Unit)?) {
        viewModel.banner.observe(fragment, Observer<ImageUrl?> {
            onChange?.invoke(it)
        })
    }

    override fun observeNoticeList(onChange: ((List<Notice>?) -> Unit)?) {
        viewModel.noticeList.observe(fragment, Observer<List<Notice>?> {
            onChange?.invoke(it)
        })
    }

    override fun observePurchase() {
        viewModel.purchase.observe(fragment, Observer<T> {
            // Passes the host activity and the purchased product so the view model can show the
            // kids lock.
            viewModel.showKidsLockWhenPurchase(fragment.requireActivity(), it)
        })
    }
}
