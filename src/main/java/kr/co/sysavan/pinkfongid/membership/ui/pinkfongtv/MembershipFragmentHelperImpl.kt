/*
 * Places the product and hidden screens in the activity's R.id.frame container and refreshes the
 * shared view model on back stack changes. The product fragment is created eagerly, the hidden one
 * on first use. The product screen is added without a back stack entry. The hidden screen replaces
 * it and is put on the back stack, so Back returns to the product screen.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.delegate.HIDDEN_FRAGMENT
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipFragmentHelper
import kr.co.sysavan.pinkfongid.membership.ui.delegate.PRODUCT_FRAGMENT

class MembershipFragmentHelperImpl(private val activity: FragmentActivity, private val viewModel: ProductViewModel<*>) : MembershipFragmentHelper {
    override val productFragment: Fragment = ProductFragment.createInstance()
    override val hiddenFragment: Fragment by lazy { HiddenFragment.createInstance() }

    init {
        // Registered once for the activity and fires on every back stack push or pop.
        activity.supportFragmentManager.addOnBackStackChangedListener {

            val fragment = activity.supportFragmentManager.findFragmentByTag(PRODUCT_FRAGMENT)
            if (fragment != null && fragment is ProductFragment) {
                viewModel.refreshPage()
            }

        }
    }
    override fun showProductFragment() {
        activity.supportFragmentManager.run {
            beginTransaction().add(R.id.frame, productFragment, PRODUCT_FRAGMENT).commit()
        }
    }

    override fun showHiddenFragment() {
        activity.supportFragmentManager.run {
            // Replace removes whatever the frame holds, and the back stack entry lets a pop
            // restore it.
            beginTransaction().replace(R.id.frame, hiddenFragment, HIDDEN_FRAGMENT).addToBackStack(null).commit()
        }
    }
}
