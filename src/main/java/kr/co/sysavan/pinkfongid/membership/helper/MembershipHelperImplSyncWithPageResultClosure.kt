/*
 * Holds onResult, a page that is already a success, and a state, and joins them into one result
 * only when invoked.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State

// Reports the loaded page together with the sync state.
internal class MembershipHelperImplSyncWithPageResultClosure(
    private val onResult: (Result<ProductPage>) -> Unit,
    private val page: Result.Success<ProductPage>,
    private val state: State
) : () -> Unit {

    override fun invoke() {
        // Only the page's data is taken from page; the state in the new success is always the one
        // this closure holds.
        onResult(Result.success(page.data, state))
    }
}
