/*
 * Forwards all MembershipFragmentHelper members to the given helper through Kotlin class
 * delegation, next to two string key constants.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

const val HIDDEN_FRAGMENT = "hidden_fragment"
const val PRODUCT_FRAGMENT = "product_fragment"

class MembershipFragmentDelegate(
        private val helper: MembershipFragmentHelper
) : MembershipFragmentHelper by helper
