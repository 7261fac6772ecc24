/*
 * Describes a Google SKU detail query: product ids plus a type string.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class SkuDetailRequest {
    data class Google(
        val skuList: List<String>,
        val type: String
    ) : SkuDetailRequest()
}
