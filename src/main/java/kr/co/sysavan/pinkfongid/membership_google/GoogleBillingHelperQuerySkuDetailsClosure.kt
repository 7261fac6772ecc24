/*
 * Builds SkuDetailsParams from the sku list and the type, then waits for the billing client
 * lifecycle to answer. It is shaped as a suspending block so it can be passed straight to
 * withContext.
 */
package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import kotlinx.coroutines.CoroutineScope

/**
 * Query Sku Details.
 */
internal class GoogleBillingHelperQuerySkuDetailsClosure(
    private val lifecycle: BillingClientLifecycle,
    private val skuList: List<String>,
    private val type: String
) : suspend (CoroutineScope) -> SkuDetailsResult {
    override suspend fun invoke(scope: CoroutineScope): SkuDetailsResult {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(type)
            .build()
        // The result comes back as is, error codes included; the caller decides what counts as a
        // failure.
        return lifecycle.querySkuDetails(params)
    }
}
