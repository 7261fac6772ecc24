/*
 * Places the product and hidden fragments into the activity's frame container, and refreshes the
 * product page whenever the back stack changes while the product fragment can still be found by
 * its tag. showProductFragment adds the product fragment without a back stack entry.
 * showHiddenFragment replaces it and records that swap on the back stack, so pressing back brings
 * the product fragment back and the listener registered in init refreshes the page.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.delegate.HIDDEN_FRAGMENT
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipFragmentHelper
import kr.co.sysavan.pinkfongid.membership.ui.delegate.PRODUCT_FRAGMENT

class MembershipFragmentHelperImpl(
    private val activity: FragmentActivity,
    private val viewModel: ProductViewModel<*>
) : MembershipFragmentHelper {

    override val productFragment: Fragment = ProductFragment.createInstance()

    /**
     * Built only on first access, so an activity that never opens the hidden page never creates
     * this fragment.
     */
    override val hiddenFragment: Fragment by lazy { HiddenFragment.createInstance() }

    init {
        activity.supportFragmentManager.addOnBackStackChangedListener {
            activity.supportFragmentManager
                .findFragmentByTag(PRODUCT_FRAGMENT)?.let { fragment ->
                    when (fragment) {
                        is ProductFragment -> {
                            // Product page is visible again after the back stack changed
                            viewModel.refreshPage()
                        }
                    }
                }
        }
    }

    override fun showProductFragment() {
        activity.supportFragmentManager.beginTransaction().apply {
            add(R.id.frame, productFragment, PRODUCT_FRAGMENT)
        }.commit()
    }

    override fun showHiddenFragment() {
        activity.supportFragmentManager.beginTransaction().apply {
            replace(R.id.frame, hiddenFragment, HIDDEN_FRAGMENT)
            addToBackStack(null)
        }.commit()
    }
}
