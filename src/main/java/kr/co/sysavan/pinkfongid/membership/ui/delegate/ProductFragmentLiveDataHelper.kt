/*
 * Observation hooks a product screen registers: product list, page-load error, banner, notices and
 * purchases. The banner and notice callbacks are nullable, so a caller can register without
 * reacting.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Notice

interface ProductFragmentLiveDataHelper {
    fun observeProductList()
    fun observeLoadPageError()
    fun observeBanner(onChange: ((ImageUrl?) -> Unit)?)
    fun observeNoticeList(onChange: ((List<Notice>?) -> Unit)?)
    fun observePurchase()
}
