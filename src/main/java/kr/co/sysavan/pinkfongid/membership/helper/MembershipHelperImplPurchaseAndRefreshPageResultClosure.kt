/*
 * Holds a finished page result until invoked and then passes it unchanged to onResult, so the
 * delivery can be handed around and run later.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result

internal class MembershipHelperImplPurchaseAndRefreshPageResultClosure(private val onResult: (Result<ProductPage>) -> Unit, private val pageResult: Result<ProductPage>) :
    () -> Unit {
    override fun invoke() {
        onResult(pageResult)
    }
}
