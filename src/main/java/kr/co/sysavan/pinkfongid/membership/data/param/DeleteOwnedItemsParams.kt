/*
 * Describes a request to delete an owned Google item. The Builder takes the sku up front and
 * collects an optional callback and owner id. build() passes the Builder to a private constructor
 * that copies each value into the Google instance.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

sealed class DeleteOwnedItemsParams : Params() {
    abstract val callback: ((Result<DeleteOwnedItemsResponse>) -> Unit)?

    class Google private constructor(builder: Builder) : DeleteOwnedItemsParams() {
        // Null when setCallback was never called.
        override val callback: ((Result<DeleteOwnedItemsResponse>) -> Unit)? = builder.callback
        val ownerId: Long = builder.ownerId
        val sku: String = builder.sku

        class Builder(
            val sku: String
        ) : Params.Builder<Builder>() {
            var callback: ((Result<DeleteOwnedItemsResponse>) -> Unit)? = null
                private set
            /**
             * Stays 0 unless setOwnerId is called, and build() copies it unchanged, so 0 reaches
             * the Google instance.
             */
            var ownerId: Long = 0L
                private set

            fun setCallback(callback: ((Result<DeleteOwnedItemsResponse>) -> Unit)) = apply {
                this.callback = callback
            }

            fun setOwnerId(ownerId: Long) = apply {
                this.ownerId = ownerId
            }

            override fun build(): Google = Google(this)
        }
    }
}
