/*
 * Describes a restore request; Google's private constructor means instances come only from
 * Builder.build(), which reads the callback and the full-restore flag once.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class RestoreParams : Params() {

    abstract val callback: ((Result<IAPReceipts>) -> Unit)?

    class Google private constructor(builder: Builder) : RestoreParams() {

        override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.getCallback()

        // False when setFullRestore is never called.
        val isFullRestore: Boolean = builder.isFullRestore()

        class Builder : Params.Builder<Builder>() {

            private var callback: ((Result<IAPReceipts>) -> Unit)? = null

            private var isFullRestore: Boolean = false

            fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun setFullRestore(isFullRestore: Boolean): Builder {
                this.isFullRestore = isFullRestore
                return this
            }

            fun getCallback() = callback

            fun isFullRestore() = isFullRestore

            // Never throws, since no field is required: an untouched builder yields a null
            // callback and isFullRestore false.
            override fun build(): Google {
                return Google(this)
            }
        }
    }
}
