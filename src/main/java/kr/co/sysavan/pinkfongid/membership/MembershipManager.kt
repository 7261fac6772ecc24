/*
 * Exposes membership features (owned items, purchase, restore, receipt checks, sync, logout, the
 * membership page and a "more apps" view) as one static entry point callable from Java. `init`
 * must run first: it builds an `Initializer` that fills the shared lateinit state
 * (`applicationId`, `server`, `isTest`, `pinkfongId`, `helper`) and sets up the API, market and
 * headers. Most calls then just delegate to `helper`, so calling them before `init` fails on the
 * unset lateinit. `server` and the stored `config` decide which product screen opens and in which
 * orientation.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.MoreAppsNextActionData
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.helper.GoogleHelperFactory
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity

@Suppress("unused")
object MembershipManager {
    @JvmField
    val version: String = "1.0.0"

    /**
     * Set to the app's package name by `Initializer`.
     */
    internal lateinit var applicationId: String

    /**
     * Picks which `ProductActivity` `startMembershipPage` launches.
     */
    internal lateinit var server: Config.Server

    internal var isTest: Boolean = false

    @JvmStatic
    fun isTest(): Boolean = isTest

    /**
     * Chosen by `Initializer` from the current market; only Google Play yields a helper.
     */
    internal lateinit var helper: MembershipHelper

    /**
     * Kept so the membership page can read `isScreenVertical`.
     */
    private lateinit var config: Config

    @JvmStatic
    lateinit var pinkfongId: PinkfongID

    /**
     * Its initialized state is the guard that makes `init` run only once.
     */
    internal lateinit var initializer: Initializer

    @JvmStatic
    fun init(context: Context, config: Config) {
        // If the `Initializer` constructor threw earlier, this stays unset, so a later call runs
        // the whole setup again.
        if (this::initializer.isInitialized) {
            return
        }
        // Stored before `Initializer` runs so `config` is set even if the helper lookup throws.
        this@MembershipManager.config = config
        initializer = Initializer(context, config)
    }

    @JvmStatic
    fun getOwnedItemsFromRemote(params: OwnedItemParams) {
        helper.getOwnedItems(params)
    }

    @JvmStatic
    fun getOwnedItemsFromLocal(): List<OwnedItem> =
        helper.getOwnedItemsFromLocal()

    @JvmStatic
    fun purchaseSubs(params: PurchaseParams) {
        // Subscriptions and in-app products take the same helper path; `purchaseInApp` below is
        // identical.
        helper.purchase(params)
    }

    @JvmStatic
    fun purchaseInApp(params: PurchaseParams) {
        helper.purchase(params)
    }

    @JvmStatic
    fun restoreFromMarket(params: RestoreParams) {
        helper.restoreFromMarket(params)
    }

    @JvmStatic
    fun shouldRegistReceipt(onShouldRegist: (Boolean) -> Unit) {
        helper.shouldRegistReceipt(onShouldRegist)
    }

    @JvmStatic
    fun showKidsLock(
        context: Context, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null
    ) {
        KidsLock(context, onSuccess, onFailure).show()
    }

    @JvmStatic
    fun sync(params: SyncParams) {
        helper.sync(params)
    }

    @JvmStatic
    fun startMembershipPage(
        activity: Activity, reqCode: Int = 8224
    ) {
        // Exhaustive over both servers: Pinkfongtv opens the imported `ProductActivity`,
        // Interactive opens the one in the interactive package.
        val activityClass = when (server) {
            Config.Server.Pinkfongtv -> ProductActivity::class.java
            Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java
        }
        val intent = Intent(activity, activityClass).apply {
            putExtra("screen_orientation", config.isScreenVertical)
        }
        activity.startActivityForResult(intent, reqCode)
    }

    @JvmStatic
    fun startMembershipPage(
        activity: Activity, bundle: Bundle,
        reqCode: Int = 8224
    ) {
        val activityClass = when (server) {
            Config.Server.Pinkfongtv -> ProductActivity::class.java
            Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java
        }
        val intent = Intent(activity, activityClass).apply {
            // The bundle is copied first, so the orientation flag put next replaces any
            // "screen_orientation" entry it carried.
            putExtras(bundle)
            putExtra("screen_orientation", config.isScreenVertical)
        }
        activity.startActivityForResult(intent, reqCode)
    }

    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(
        activity: Activity, onCallback: ((Int) -> Unit)?
    ) {
        val ownedItems = helper.getOwnedItemsFromLocal()
        // With no subscription among locally stored items there is nothing to warn about, so the
        // user is logged out without asking.
        if (!ownedItems.any { it.isSubscription }) {
            logoutAndSync(onCallback)
            return
        }

        // No dialog is built for a finishing activity; logout goes ahead directly.
        if (activity.isFinishing) {
            logoutAndSync(onCallback)
        } else {
            // Logout sits on the negative button and cancel on the positive one; cancel reports
            // `LogoutResult.Cancel.value` and does not log out.
            AlertDialog.Builder(activity).setMessage(R.string.logout_confirm)
                .setNegativeButton(R.string.membership_do_logout) { dialog, _ ->
                    logoutAndSync(onCallback)
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.membership_cancel) { dialog, _ ->
                    onCallback?.invoke(LogoutResult.Cancel.value)
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }

    private fun logoutAndSync(onCallback: ((Int) -> Unit)?) {
        helper.logoutAndSync {
            // Maps the helper's result to an int code for the callback: `Success` gives `Ok`,
            // `Error` gives `Failure`.
            val code = when (it) {
                is Result.Success -> LogoutResult.Ok
                is Result.Error -> LogoutResult.Failure
            }.value
            onCallback?.invoke(code)
        }
    }

    @JvmStatic
    fun showMoreApps(
        activity: Activity, reqCode: Int = 8224,
        onClosedMoreAppsView: (() -> Unit)? = null
    ) {
        MoreApps.showMoreAppsView(
            activity,
            "https://moreapps.example",
            object : MoreAppsView.ShowKidsLockDelegate {
                override fun showKidsLockForMoreApps(
                    view: MoreAppsView, link: String,
                    onSuccess: Runnable, onFail: Runnable
                ) {
                    // Following a link from the more-apps view is gated behind the kids lock;
                    // passing it runs `onSuccess`.
                    KidsLock(
                        activity, { onSuccess.run() }, MembershipManagerShowMoreAppsOnFailClosure(onFail)
                    ).show()
                }
            },
            object : MoreAppsView.OnCloseMoreAppsHandler {
                override fun onCloseMoreApps(
                    view: MoreAppsView, data: MoreAppsNextActionData?
                ) {
                    // A null `data` counts as "no membership action", so the close callback runs.
                    if (data?.isOpenMembershipPageAction == true) {
                        startMembershipPage(activity, reqCode)
                    } else {
                        onClosedMoreAppsView?.invoke()
                    }
                }
            }
        )
    }

    @JvmStatic
    fun deleteInAppAndOwnedItems(params: DeleteOwnedItemsParams) {
        helper.deleteInAppAndOwnedItems(params)
    }

    @JvmStatic
    fun cancelAll() {
        helper.cancelAll()
    }

    internal class Initializer constructor(context: Context, config: Config) {

        /**
         * Flag 0 requests basic package info, which is enough for the package name and headers.
         */
        private val appInfo: PackageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)

        /**
         * Order matters: `Market.init` must come before `Market.current` is read, and `helper` is
         * assigned last, so a throw for an unsupported market leaves every other field already
         * set.
         */
        init {
            applicationId = appInfo.packageName
            server = config.server
            isTest = config.isTest
            Api.init(config)
            Market.init(context.applicationContext)
            Headers.fillDefault(appInfo)
            pinkfongId = createPinkfongId(context.applicationContext, config)

            helper = when (Market.current) {
                Market.GOOGLE_PLAY ->
                    GoogleHelperFactory.create(context.applicationContext)
                // Amazon has no helper; this throws `NotImplementedError` and `helper` stays
                // unset.
                Market.AMAZON ->
                    throw NotImplementedError()
                else ->
                    throw IllegalStateException()
            }
        }

        /**
         * Configures the `PinkfongID` singleton: test mode uses the test config and swaps in
         * `testUrl` as the base URL when it is non-null; otherwise the normal config is used.
         */
        private fun createPinkfongId(context: Context, config: Config): PinkfongID {
            return PinkfongID.getInstance(context.applicationContext).apply {
                initialize(
                    if (config.isTest) {
                        PinkfongIDConfig.createInstanceForTest(context.applicationContext)
                            .apply { config.testUrl?.let { setBaseUrl(it) } }
                    } else {
                        PinkfongIDConfig.createInstance(context.applicationContext)
                    }
                )
            }
        }
    }
}
