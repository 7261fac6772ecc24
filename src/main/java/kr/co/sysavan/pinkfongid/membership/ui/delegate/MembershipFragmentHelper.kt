/*
 * Contract for holding a hidden fragment and a product fragment and for switching which one is
 * shown.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.Fragment

interface MembershipFragmentHelper {
    val hiddenFragment: Fragment
    val productFragment: Fragment
    fun showHiddenFragment()
    fun showProductFragment()
}
