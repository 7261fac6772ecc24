/*
 * Wraps each store's receipt payload under the key receipt_data, and the sealed hierarchy lets
 * callers branch on the Google or Amazon variant.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

sealed class IAPReceipts {
    abstract val receiptData: IAPReceiptData

    data class Google(@SerializedName("receipt_data") override val receiptData: IAPReceiptData.Google) : IAPReceipts()
    data class Amazon(@SerializedName("receipt_data") override val receiptData: IAPReceiptData.Amazon) : IAPReceipts()
}
