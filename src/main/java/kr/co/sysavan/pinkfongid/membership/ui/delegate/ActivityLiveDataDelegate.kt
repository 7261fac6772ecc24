/*
 * Forwards every observe call unchanged to the wrapped MembershipActivityLiveDataHelper, so an
 * activity can satisfy that interface by holding this delegate. It keeps no state of its own.
 * Which LiveData is observed, and how the result is shown, is decided wholly by the helper.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.view.View

internal class ActivityLiveDataDelegate(private val helper: MembershipActivityLiveDataHelper) : MembershipActivityLiveDataHelper {
    override fun observeError() {
        helper.observeError()
    }

    override fun observeMessage() {
        helper.observeMessage()
    }

    /**
     * The loading view is passed through to the helper as is.
     */
    override fun observeProgress(view: View) {
        helper.observeProgress(view)
    }

    override fun observePurchasableDialog() {
        helper.observePurchasableDialog()
    }

    override fun observePurchaseError() {
        helper.observePurchaseError()
    }

    override fun observeResMessage() {
        helper.observeResMessage()
    }

    override fun observeRestoreError() {
        helper.observeRestoreError()
    }

    override fun observeRetry() {
        helper.observeRetry()
    }

    override fun observeShowKidsLockAfterPurchase() {
        helper.observeShowKidsLockAfterPurchase()
    }

    override fun observeUnPurchasableDialog() {
        helper.observeUnPurchasableDialog()
    }
}
