package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipFragmentHelper

class MembershipFragmentHelperImpl(private val activity: FragmentActivity, private val viewModel: ProductViewModel<*>) : MembershipFragmentHelper {
    override val productFragment: Fragment = ProductFragment.createInstance()
    override val hiddenFragment: Fragment by lazy { HiddenFragment.createInstance() }

    init {
        activity.supportFragmentManager.addOnBackStackChangedListener {

            val fragment = activity.supportFragmentManager.findFragmentByTag("product_fragment")
            if (fragment != null && fragment is ProductFragment) {
                viewModel.refreshPage()
            }

        }
    }
    override fun showProductFragment() {
        activity.supportFragmentManager.run {
            beginTransaction().add(R.id.frame, productFragment, "product_fragment").commit()
        }
    }

    override fun showHiddenFragment() {
        activity.supportFragmentManager.run {
            beginTransaction().replace(R.id.frame, hiddenFragment, "hidden_fragment").addToBackStack(null).commit()
        }
    }
}
