/*
 * Builds a Google receipt from an InApp's old SKU and old purchase token.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class OldReceipt {
    data class Google(
            val sku: String,
            val token: String
    ) : OldReceipt() {
        companion object {
            /**
             * Returns null unless inApp and both of its old values are non-null, so a receipt
             * never holds only one of them.
             */
            fun create(inApp: InApp?): Google? {
                if (inApp != null) {
                    val sku = inApp.oldSku
                    val token = inApp.oldPurchaseToken
                    if (sku != null && token != null) {
                        return Google(sku, token)
                    }
                }
                return null
            }
        }
    }
}
