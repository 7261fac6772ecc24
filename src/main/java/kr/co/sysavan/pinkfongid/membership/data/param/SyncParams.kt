/*
 * Carries only an optional result callback for a sync request; the constructor is private, so
 * instances come only from Builder.build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

class SyncParams private constructor(builder: Builder) : Params() {

    val callback: ((Result<List<OwnedItem>>) -> Unit)? = builder.getCallback()

    class Builder : Params.Builder<Builder>() {

        private var callback: ((Result<List<OwnedItem>>) -> Unit)? = null

        fun setCallback(callback: (Result<List<OwnedItem>>) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun getCallback() = callback

        // Never throws; without setCallback the built callback is null.
        override fun build(): SyncParams {
            return SyncParams(this)
        }
    }
}
