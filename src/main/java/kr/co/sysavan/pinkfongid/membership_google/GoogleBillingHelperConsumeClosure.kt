/*
 * Consumes the purchase for the given sku through the helper's lifecycle and passes a Result to
 * the optional callback. A null consume result becomes CONSUME_FAIL. Otherwise the response code
 * is mapped to a State: OK and ITEM_NOT_OWNED give success, and any other state gives an error.
 */
package kr.co.sysavan.pinkfongid.membership_google

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams

/**
 * Consumes the purchase of the given sku and reports the outcome to the callback.
 */
internal class GoogleBillingHelperConsumeClosure(
    private val helper: GoogleBillingHelper,
    private val params: ConsumeParams.Google
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The consume call runs on the IO dispatcher, and the function then resumes on the
        // caller's context, so the mapping and the callback run there.
        val consumeResult = withContext(Dispatchers.IO) {
            helper.lifecycle.consumeWith(params.sku)
        }
        val result = consumeResult?.let {
            val state = helper.responseCodeAsState(it.billingResult.responseCode)
            when (state) {
                // ITEM_NOT_OWNED is also treated as success. A consume that reports the item as
                // not owned therefore still yields a ConsumeResult with the token, code and debug
                // message.
                State.OK, State.ITEM_NOT_OWNED -> {
                    Result.success(kr.co.sysavan.pinkfongid.membership.data.ConsumeResult.Google(
                        it.purchaseToken,
                        it.billingResult.responseCode,
                        it.billingResult.debugMessage
                    ))
                }
                else -> Result.error(state)
            }
        } ?: Result.error(State.CONSUME_FAIL)

        // With no callback set, the result is dropped.
        params.callback?.invoke(result)
    }
}
