/*
 * Describes a SKU detail lookup: Google holds a SKU list, a type string and an optional callback,
 * all read from its Builder when build() runs the private constructor.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

sealed class SkuDetailParams : Params() {

    abstract val callback: ((Result<List<SkuDetail>>) -> Unit)?

    class Google private constructor(builder: Builder) : SkuDetailParams() {

        override val callback: ((Result<List<SkuDetail>>) -> Unit)? = builder.getCallback()

        // Initializers run in order, so when both the list and the type are missing, the sku-list
        // error is the one thrown; an empty list is not null and passes.
        val skuList: List<String> = builder.getSkuList() ?: throw IllegalStateException("must be has sku list")

        // Has no default, unlike the purchase classes' fixed type, so setType must be called
        // before build().
        val type: String = builder.getType() ?: throw IllegalStateException("must be has type")

        class Builder : Params.Builder<Builder>() {

            private var callback: ((Result<List<SkuDetail>>) -> Unit)? = null

            private var skuList: List<String>? = null

            private var type: String? = null

            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun setSkuList(skuList: List<String>): Builder {
                this.skuList = skuList
                return this
            }

            fun setType(type: String): Builder {
                this.type = type
                return this
            }

            fun getCallback() = callback

            fun getSkuList() = skuList

            fun getType() = type

            override fun build(): Google {
                return Google(this)
            }
        }
    }
}
