/*
 * Describes a consume request for one Google item. The Builder takes the required sku and an
 * optional callback, and build() passes itself to a private constructor that copies both values,
 * so instances come only from the Builder.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class ConsumeParams : Params() {
    /**
     * Null when setCallback was never called on the builder.
     */
    abstract val callback: ((Result<ConsumeResult>) -> Unit)?

    class Google private constructor(builder: Builder) : ConsumeParams() {
        override val callback: ((Result<ConsumeResult>) -> Unit)? = builder.callback
        val sku: String = builder.sku

        class Builder(
            val sku: String
        ) : Params.Builder<Builder>() {
            var callback: ((Result<ConsumeResult>) -> Unit)? = null
                private set

            fun setCallback(callback: ((Result<ConsumeResult>) -> Unit)) = apply {
                this.callback = callback
            }

            override fun build(): Google = Google(this)
        }
    }
}
