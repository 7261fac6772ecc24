/*
 * Tests MembershipManager's calls and the product-page calls of the helper made by
 * GoogleHelperFactory, with TestPlay supplying store purchases and a StandInServer answering the
 * membership API and sign-in. setUp runs in a fixed order before each test: browser installed,
 * ProcessLifecycleOwner set up, singletons cleared by freshStart, then MembershipManager.init in
 * test mode at the server's base URL; tearDown clears TestPlay, the public key and the server.
 * Most helpers wrap a callback call in TestDevice.await, so results arrive while the main looper
 * runs. Purchases from TestPlay.buy become receipts that getOwnedItemsFromRemote or sync register,
 * and their SKUs map to owned-item ids such as total_subs.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.util.Base64
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.android.billingclient.api.PlayStore
import java.security.KeyPairGenerator
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.TestDevice
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.helper.GoogleHelperFactory
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership_google.GoogleBillingManager
import kr.co.sysavan.pinkfongid.membership_google.Security
import kr.co.sysavan.standin.StandInServer
import kr.co.sysavan.standin.reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** MembershipManager's jobs, and the page's jobs of MembershipHelper, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MembershipManagerTest {
    /**
     * Runs before the fields below are built; every MediaPlayer data source reports a 100 ms
     * duration and no preparation delay.
     */
    init { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } }
    private val server = StandInServer.start()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val page by lazy { GoogleHelperFactory.create(app) }

    @Before
    fun setUp() {
        TestDevice.installBrowser()
        // Runs ProcessLifecycleOwnerInitializer's onCreate, which sets up ProcessLifecycleOwner
        // for the application.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // Must come before init, so no PinkfongID or MembershipManager initializer survives from
        // an earlier test.
        TestDevice.freshStart()
        MembershipManager.init(app, Config.newBuilder().setServer(Config.Server.Interactive)
            .setTest(true).setTestUrl(server.baseUrl).build())
    }

    @After
    fun tearDown() {
        TestPlay.reset(app)
        // Keeps a key set by one test from carrying into the next.
        Security.BASE_64_ENCODED_PUBLIC_KEY = null
        server.close()
    }

    private fun <T> await(call: ((T) -> Unit) -> Unit) = TestDevice.await(call)
    private fun login() = TestDevice.login(MembershipManager.pinkfongId)
    private fun ownedItems() = await<Result<List<OwnedItem>>> {
        MembershipManager.getOwnedItemsFromRemote(OwnedItemParams.Builder().setCallback(it).build())
    }
    private fun sync() = await<Result<List<OwnedItem>>> { MembershipManager.sync(SyncParams.Builder().setCallback(it).build()) }
    private fun shouldRegist() = await<Boolean> { MembershipManager.shouldRegistReceipt(it) }
    /**
     * Casts to Success, so an error result fails the test with a ClassCastException.
     */
    private fun ids(result: Result<List<OwnedItem>>) = (result as Result.Success).data.map { it.id }
    private fun products(result: Result<ProductPage>) = ((result as Result.Success).data as ProductPage.Interactive).products!!
    private fun owned(result: Result<ProductPage>) = products(result).filter { it.ownedItem != null }.map { it.productId }
    private fun subs(sku: String) = PurchaseParams.Google.Subs.Builder(activity).setSku(sku)

    @Test
    fun initJoinsMarketAndSignInAtTheTestUrl() {
        assertTrue(Market.INSTANCE is GoogleBillingManager)
        assertTrue(MembershipManager.isTest())
        assertTrue(MembershipManager.pinkfongId.pidConfiguration.tokenEndpointUri.toString().startsWith(server.baseUrl))
    }

    @Test
    fun onlyPurchasesSignedWithTheAppKeyAreAcknowledged() {
        // Two RSA key pairs; only the app key's public half is installed, so only purchases signed
        // with its private half verify.
        val (appKey, otherKey) = List(2) { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }
        Security.BASE_64_ENCODED_PUBLIC_KEY = Base64.encodeToString(appKey.public.encoded, Base64.NO_WRAP)
        val signed = TestPlay.buy("total_subs_month", appKey.private)
        val unsigned = TestPlay.buy("nc_item_songs")
        val forged = TestPlay.buy("total_subs_year", otherKey.private)
        await<Result<IAPReceipts>> { MembershipManager.restoreFromMarket(RestoreParams.Google.Builder().setCallback(it).build()) }
        // Acknowledgement can land after the restore callback, so the looper is run until it
        // happens.
        TestDevice.waitFor { signed.isAcknowledged }
        assertFalse(unsigned.isAcknowledged || forged.isAcknowledged)
    }

    @Test
    fun ownedItemsLoggedOutRegisterThenComeByTheKeptRgToken() {
        TestPlay.buy("total_subs_month")
        // The SKU total_subs_month maps to the owned item total_subs.
        assertEquals(listOf("total_subs"), ids(ownedItems()))
        assertNotNull(MembershipManager.helper.getRgToken())
        // With the store's purchases gone, the items still come back through the rg token kept
        // from the first registration.
        PlayStore.purchases.clear()
        assertEquals(listOf("total_subs"), ids(ownedItems()))
    }

    @Test
    fun ownedItemsLoggedInRegisterWithTheBearer() {
        login()
        TestPlay.buy("nc_item_songs")
        val item = (ownedItems() as Result.Success).data.single()
        assertEquals("songs", item.id)
        // Logged in, the item belongs to the browser user's account.
        assertEquals(server.browserUser.id, item.ownerUid)
    }

    @Test
    fun ownedItemsFromLocalAreTheKeptOnes() {
        // Empty until a remote fetch has stored items.
        assertTrue(MembershipManager.getOwnedItemsFromLocal().isEmpty())
        TestPlay.buy("total_subs_month")
        ownedItems()
        assertEquals(listOf("total_subs"), MembershipManager.getOwnedItemsFromLocal().map { it.id })
    }

    @Test
    fun purchaseSubsPaidThenSynced() {
        // Lets billing flows complete with payment; without it a purchase ends as USER_CANCEL, as
        // the next test shows.
        TestPlay.payFlows(app)
        assertEquals(listOf("total_subs"), ids(await { MembershipManager.purchaseSubs(subs("total_subs_month").setCallback(it).build()) }))
    }

    @Test
    fun purchaseInAppLeftUnpaid() {
        val result = await<Result<List<OwnedItem>>> {
            MembershipManager.purchaseInApp(PurchaseParams.Google.NonConsume.Builder(activity).setSku("nc_item_songs").setCallback(it).build())
        }
        assertEquals(Result.error(State.USER_CANCEL), result)
        assertTrue(PlayStore.purchases.isEmpty())
    }

    @Test
    fun restoreFromMarketGivesEachPurchaseAsReceipt() {
        TestPlay.buy("nc_item_songs")
        TestPlay.buy("total_subs_year")
        // Restores once without and once with the full flag.
        for (full in listOf(false, true)) {
            val result = await<Result<IAPReceipts>> { MembershipManager.restoreFromMarket(RestoreParams.Google.Builder().setFullRestore(full).setCallback(it).build()) }
            val receipts = (result as Result.Success).data.receiptData.receipts.map { it as IAPReceipt.Google }
            assertEquals(setOf("nc_item_songs" to "inapp", "total_subs_year" to "subs"), receipts.map { it.sku to it.skuType }.toSet())
            // A full restore reads the purchase history, whose records carry no order id.
            assertEquals(full, receipts.all { it.orderId == null })
        }
    }

    @Test
    fun shouldRegistReceiptUntilTheseTokensAreRegistered() {
        login()
        // Logged in with no purchases, there is nothing to register.
        assertFalse(shouldRegist())
        TestPlay.buy("total_subs_month")
        assertTrue(shouldRegist())
        sync()
        // After sync registers the tokens the answer is false until a new purchase arrives.
        assertFalse(shouldRegist())
        TestPlay.buy("nc_item_songs")
        assertTrue(shouldRegist())
    }

    @Test
    fun syncRegistersThePurchases() {
        TestPlay.buy("total_subs_year")
        // total_subs_year maps to the owned item total_subs_yearly.
        assertEquals(listOf("total_subs_yearly"), ids(sync()))
    }

    @Test
    fun deleteInAppConsumesThenDeletesOnTheServer() {
        TestPlay.buy("nc_item_songs")
        ownedItems()
        val result = await<Result<DeleteOwnedItemsResponse>> {
            MembershipManager.deleteInAppAndOwnedItems(DeleteOwnedItemsParams.Google.Builder("nc_item_songs").setCallback(it).build())
        }
        // One receipt and one owned item are deleted on the server, and the purchase is consumed
        // in the store.
        assertEquals(1, (result as Result.Success).data.deletedReceiptsCount.deletedCount)
        assertEquals(1, result.data.deletedOwnedItemCount.deletedCount)
        assertTrue(PlayStore.purchases.isEmpty())
    }

    @Test
    fun cancelAllDropsThePendingCall() {
        var first: Result<List<OwnedItem>>? = null
        MembershipManager.getOwnedItemsFromRemote(OwnedItemParams.Builder().setCallback { first = it }.build())
        // The first call is cancelled before its callback arrives; the later ownedItems runs the
        // looper long enough for that callback to fire had it stayed pending.
        MembershipManager.cancelAll()
        ownedItems()
        assertNull(first)
    }

    @Test
    fun logoutWithoutSubscriptionLogsOutAtOnce() {
        login()
        // With no subscription the answer is Ok at once and no dialog is shown.
        assertEquals(LogoutResult.Ok.value, await<Int> { MembershipManager.showLogoutConfirmPopupIfNeed(activity, it) })
        assertFalse(MembershipManager.pinkfongId.isLoggedIn)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun logoutWithSubscriptionAsksFirst() {
        login()
        TestPlay.buy("total_subs_month")
        sync()
        var answer: Int? = null
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { answer = it }
        // The positive button answers Cancel and keeps the login; the negative button, further
        // down, logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.waitFor { answer != null }
        assertEquals(LogoutResult.Cancel.value, answer)
        assertTrue(MembershipManager.pinkfongId.isLoggedIn)
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { answer = it }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestDevice.waitFor { answer == LogoutResult.Ok.value }
        assertFalse(MembershipManager.pinkfongId.isLoggedIn)
    }

    @Test
    fun kidsLockClosedAnswersFailure() {
        var failed = false
        MembershipManager.showKidsLock(activity, {}, { failed = true })
        (ShadowDialog.getLatestDialog() as KidsLock).findViewById<View>(kr.co.sysavan.kidslock.R.id.close).performClick()
        assertTrue(failed)
    }

    @Test
    fun moreAppsAskingForMembershipOpensTheMembershipPage() {
        // The request code 104 is passed through to the start of ProductActivity.
        MembershipManager.showMoreApps(activity, 104)
        val web = activity.findViewById<WebView>(kr.co.sysavan.moreapps.R.id.moreapps_web)
        web.webViewClient.shouldOverrideUrlLoading(web, "moreapps://membership")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(104, started.requestCode)
        assertEquals(ProductActivity::class.java.name, started.intent.component!!.className)
    }

    @Test
    fun getPageMergesStorePricesAndOwnedItems() {
        TestPlay.buy("total_subs_month")
        val result = await { page.getPage(it) }
        val products = products(result)
        assertEquals(listOf("total_subs", "total_subs_yearly"), products.map { it.productId })
        assertEquals("$4.99", products[0].saleDetail!!.price)
        // Micros are millionths of the currency unit, so 59880000 stands for 59.88.
        assertEquals(59880000L, (products[1].originalDetail as SkuDetail.Google).priceAmountMicros)
        assertEquals(listOf("total_subs"), owned(result))
    }

    @Test
    fun preLiveModeAsksForTestProducts() {
        assertFalse(page.isPreLiveMode())
        page.setPreLiveMode(true)
        assertTrue(page.isPreLiveMode())
        // In pre-live mode the page lists three products instead of the two above.
        assertEquals(3, products(await { page.getPage(it) }).size)
    }

    @Test
    fun syncWithPageSyncsThenLoadsThePage() {
        TestPlay.buy("total_subs_year")
        val result = await { page.syncWithPage(it) }
        assertEquals(State.OK, (result as Result.Success).state)
        assertEquals(listOf("total_subs_yearly"), owned(result))
        // syncWithPage also keeps the rg token.
        assertNotNull(page.getRgToken())
    }

    @Test
    fun purchaseAndRefreshPageShowsTheNewItem() {
        TestPlay.payFlows(app)
        assertEquals(listOf("total_subs_yearly"), owned(await { page.purchaseAndRefreshPage(subs("total_subs_year").build(), it) }))
    }

    @Test
    fun failedRegisterFallsBackToKeptItems() {
        login()
        TestPlay.buy("total_subs_month")
        ownedItems()
        // Any call to the register endpoint now gets a 503, whatever its two trailing path
        // segments.
        server.route("/api/iapreceipt/v1/register_iapreceipts/*/*") { it.reply(503, "{}") }
        TestPlay.buy("nc_item_songs")
        val result = ownedItems() as Result.Success
        // The state is SYNC_ERROR, yet the data are the items kept from the earlier fetch:
        // total_subs, without songs.
        assertEquals(State.SYNC_ERROR, result.state)
        assertEquals(listOf("total_subs"), result.data.map { it.id })
    }
}
