/*
 * Implements ProductFragmentLiveDataHelper by passing each observe call, and any callback,
 * straight to the wrapped helper. Unlike MembershipFragmentDelegate, it writes the forwarding out
 * by hand. It adds no logic of its own, so behaviour depends wholly on the helper it is given.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice

class ProductFragmentLiveDataDelegate(
        private val helper: ProductFragmentLiveDataHelper
) : ProductFragmentLiveDataHelper {

    override fun observeProductList() = helper.observeProductList()
    override fun observeLoadPageError() = helper.observeLoadPageError()
    override fun observeBanner(onChange: ((ImageUrl?) -> Unit)?) = helper.observeBanner(onChange)
    override fun observeNoticeList(onChange: ((List<Notice>?) -> Unit)?) = helper.observeNoticeList(onChange)
    override fun observePurchase() = helper.observePurchase()
}
