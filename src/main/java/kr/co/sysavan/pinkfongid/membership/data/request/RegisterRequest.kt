/*
 * Request that posts IAP receipts as its body, alongside headers, through the PostRequest base.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts

data class RegisterRequest(
    override val header: Headers,
    override val body: IAPReceipts
) : PostRequest<IAPReceipts>()
