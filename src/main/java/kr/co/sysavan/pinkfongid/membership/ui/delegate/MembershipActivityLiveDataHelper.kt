package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.view.View

interface MembershipActivityLiveDataHelper {

    /**
     * observe error live data.
     */
    fun observeError()

    /**
     * observe message live data.
     */
    fun observeMessage()

    /**
     * observe progress live data.
     *
     * @param view loading view frame.
     */
    fun observeProgress(view: View)

    /**
     * observe purchasable dialog live data.
     */
    fun observePurchasableDialog()

    /**
     * observe purchase error live data.
     */
    fun observePurchaseError()

    /**
     * observe res message live data.
     */
    fun observeResMessage()

    /**
     * observe restore error live data.
     */
    fun observeRestoreError()

    /**
     * observe retry live data.
     */
    fun observeRetry()

    /**
     * observe show kids lock after purchase live data.
     */
    fun observeShowKidsLockAfterPurchase()

    /**
     * observe unpurchasable dialog live data.
     */
    fun observeUnPurchasableDialog()
}
