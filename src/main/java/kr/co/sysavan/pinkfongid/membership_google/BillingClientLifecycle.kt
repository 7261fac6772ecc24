/*
 * Wraps the Google Play BillingClient in one process-wide object that opens the billing connection
 * when the process lifecycle is created and closes it when the process lifecycle is destroyed.
 * Once setup reports OK, it queries existing in-app and subscription purchases. Any that are
 * purchased, pass the signature check and are not yet acknowledged get acknowledged in the
 * background. Purchase updates from Play are acknowledged the same way and queued in an unbounded
 * channel, which launchBillingFlow reads to return the outcome to its suspended caller. Nothing
 * may touch billingClient before ON_CREATE has built it, because it is lateinit.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Activity
import android.app.Application

import androidx.annotation.WorkerThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails

import kr.co.sysavan.pinkfongid.membership.util.Common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class BillingClientLifecycle private constructor(
        private val app: Application
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        /**
         * Volatile makes the write done inside the lock visible to the unlocked first read, so
         * later callers skip synchronization.
         */
        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        fun getInstance(app: Application): BillingClientLifecycle =
                INSTANCE ?: synchronized(this) {
                    // This second null check inside the lock stops two threads that both passed
                    // the first check from building two instances. Adding the observer replays
                    // ON_CREATE to it, which builds the client and starts connecting.
                    INSTANCE ?: BillingClientLifecycle(app)
                            .also { INSTANCE = it }
                            // Tie the billing client to the process lifecycle
                            .also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }
                }
    }

    /**
     * This is only assigned in create(), so any method called before ON_CREATE throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * UNLIMITED capacity means offer() from the listener always succeeds without blocking, and
     * results wait here until a caller receives them.
     */
    private val purchaseUpdateChannel = Channel<PurchaseResult>(Channel.UNLIMITED)

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        // setListener(this) sends every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(app.applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()

        connectToPlayBillingService()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // endConnection is only called on a client that is ready.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    // BillingClientStateListener
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Common.log("onBillingSetupFinished: $responseCode $debugMessage")
        // Purchases are reconciled only after a successful setup. Other codes are just logged, and
        // no retry is started from here.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchasesAndAcknowledge()
        }
    }

    // BillingClientStateListener
    override fun onBillingServiceDisconnected() {
        Common.log("onBillingServiceDisconnected")
        // The connection is restarted as soon as the service drops.
        connectToPlayBillingService()
    }

    /**
     * If Billing Client was disconnected, try to reconnect.
     */
    private fun connectToPlayBillingService(): Boolean {
        Common.log("connectToPlayBillingService")
        // Returning true means a connection attempt started, not that it finished. The outcome
        // arrives later through onBillingSetupFinished.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    private fun isSubscriptionSupported(): Boolean {
        val result: BillingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        return when (result.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingClient.BillingResponseCode.OK -> {
                true
            }
            else -> {
                Common.log("isSubscriptionSupported() detail: ${result.debugMessage}")
                false
            }
        }
    }

    suspend fun querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
        Common.log("querySkuDetails")
        return billingClient.querySkuDetails(params)
    }

    @WorkerThread
    fun queryPurchasesAndAcknowledge(): Map<String, Purchase.PurchasesResult>? {
        // Null covers both "not connected" and "no purchase lists", so callers cannot tell the two
        // apart.
        if (!billingClient.isReady) {
            return null
        }

        val purchases = queryPurchases()
        if (purchases.isNullOrEmpty()) {
            return null
        }
        val allPurchases = ArrayList<Purchase>()
        purchases.values.forEach {
            // A result with a null list adds nothing, so a map whose lists are all empty still
            // reaches acknowledgePurchase, which then returns early.
            allPurchases.addAll(it.purchasesList ?: emptyList())
        }
        if (allPurchases.isEmpty()) {
            Common.log("queryPurchases: null purchase list")
        }
        acknowledgePurchase(allPurchases)
        return purchases
    }

    @WorkerThread
    private fun queryPurchases(): Map<String, Purchase.PurchasesResult> {
        val purchaseResultMap = HashMap<String, Purchase.PurchasesResult>()
        val result = billingClient.queryPurchases(SkuType.INAPP)
        // A type gets a map entry only when its purchasesList is non-null. For example, a null
        // INAPP list and two subscriptions give a map holding only the SUBS key.
        result.purchasesList?.let { purchaseResultMap[SkuType.INAPP] = result }

        // Subscriptions are queried only when the feature check passes. Otherwise the map holds at
        // most the INAPP entry.
        if (isSubscriptionSupported()) {
            val subResult = billingClient.queryPurchases(SkuType.SUBS)
            subResult.purchasesList?.let { purchaseResultMap[SkuType.SUBS] = subResult }
        }
        return purchaseResultMap
    }

    @WorkerThread
    suspend fun fullQueryPurchaseHistory(): HashMap<String, PurchaseHistoryResult> {
        val historyResultMap = HashMap<String, PurchaseHistoryResult>()
        // Unlike queryPurchases, history results are stored whatever their response code or list
        // content.
        val result = billingClient.queryPurchaseHistory(SkuType.INAPP)
        historyResultMap[SkuType.INAPP] = result

        if (isSubscriptionSupported()) {
            val subResult = billingClient.queryPurchaseHistory(SkuType.SUBS)
            historyResultMap[SkuType.SUBS] = subResult
        }
        Common.log("full query purchase history $historyResultMap")
        return historyResultMap
    }

    // PurchasesUpdatedListener
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Common.log("onPurchasesUpdated: $responseCode $debugMessage")
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Only successful updates are acknowledged. Cancellations and errors still reach the
            // channel below, so a waiting launchBillingFlow always gets a result.
            acknowledgePurchase(purchases)
        }
        purchaseUpdateChannel.trySend(PurchaseResult(billingResult, purchases))
    }

    @WorkerThread
    private fun acknowledgePurchase(purchasesList: List<Purchase>?) {
        Common.log("acknowledgePurchase: ${purchasesList?.size} purchase(s)")
        if (purchasesList.isNullOrEmpty()) {
            Common.log("onPurchasesUpdated: null purchase list")
            return
        }
        // The work is launched on a fresh IO scope and not awaited, so this method returns before
        // any acknowledgment finishes, and acknowledgment results are not checked.
        CoroutineScope(Dispatchers.IO).launch {
            val purchaseTokenList = purchasesList.filter {
                // Purchases already acknowledged, pending or failing the signature check are
                // skipped. Only the tokens of the rest are acknowledged.
                isAvailablePurchase(it) && !it.isAcknowledged
            }.map { it.purchaseToken }
            purchaseTokenList.forEach { purchaseToken ->
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build().also {
                        Common.log("acknowledge params : $it")
                    }
                billingClient.acknowledgePurchase(acknowledgePurchaseParams)
            }
        }
    }

    private fun isAvailablePurchase(purchase: Purchase): Boolean {
        // Only purchases in the PURCHASED state with a verified signature qualify. A pending
        // purchase is skipped and can be acknowledged when a later update or query reports it as
        // purchased.
        return isSignatureValid(purchase) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Purchases that are not in the PURCHASED state are rejected without calling
        // Security.verifyPurchase.
        return if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Security.verifyPurchase(
                    purchase.originalJson,
                    purchase.signature
            )
        } else {
            false
        }
    }

    suspend fun launchBillingFlow(activity: Activity, params: BillingFlowParams): PurchaseResult {
        Common.log("launchBillingFlow: sku: ${params.sku}, oldSku: ${params.oldSku}")

        if (!billingClient.isReady) {
            Common.log("launchBillingFlow: BillingClient is not ready")
        }
        val billingResult = billingClient.launchBillingFlow(activity, params)
        Common.log("launchBillingFlow: BillingResponse ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Suspends until the next PurchaseResult that onPurchasesUpdated puts in the channel, and
        // returns that result.
        return purchaseUpdateChannel.receive()
    }

    suspend fun consumeWith(sku: String): ConsumeResult? {
        // This also triggers acknowledgment as a side effect. Null comes back if the client is not
        // ready, there are no purchases, there is no INAPP entry, or no purchase matches the sku.
        val map = queryPurchasesAndAcknowledge() ?: return null
        val purchaseList = map[SkuType.INAPP]?.purchasesList
                ?: return null

        // Only the first in-app purchase whose sku equals the argument is consumed.
        val purchase = purchaseList.find {purchase -> purchase.sku == sku }
                ?: return null
        return consume(purchase.purchaseToken ?: return null)
    }

    suspend fun consume(purchaseToken: String): ConsumeResult {
        val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        // The suspending consumePurchase extension returns the BillingResult together with the
        // purchase token.
        return billingClient.consumePurchase(consumeParams)
    }

}
