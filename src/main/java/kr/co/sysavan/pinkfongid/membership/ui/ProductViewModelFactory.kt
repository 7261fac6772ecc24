/*
 * Builds the product view model for the server that MembershipManager currently selects, giving
 * the same helper to either implementation.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl

class ProductViewModelFactory(private val helper: MembershipHelper) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: whatever modelClass is asked for, the implementation for the current
     * server comes back.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (MembershipManager.server) {
        Config.Server.Pinkfongtv -> ProductViewModelImpl(helper)
        Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl(helper)
    } as T
}
