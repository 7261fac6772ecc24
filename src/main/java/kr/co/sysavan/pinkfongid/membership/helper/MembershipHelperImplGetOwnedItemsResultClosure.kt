/*
 * Holds an owned-items result and, when invoked, hands it to the callback kept in the closure's
 * params.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

internal class MembershipHelperImplGetOwnedItemsResultClosure(
    private val closure: MembershipHelperImplGetOwnedItemsClosure,
    private val result: Result<List<OwnedItem>>
) : () -> Unit {
    override fun invoke() {

        // With no callback set, the call does nothing and the result is dropped.
        closure.params.callback?.invoke(result)
    }

}
