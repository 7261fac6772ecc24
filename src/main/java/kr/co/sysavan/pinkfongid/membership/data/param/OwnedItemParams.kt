/*
 * Describes a request for the list of owned items. The Builder collects an optional callback and a
 * force-register flag. build() copies both into an OwnedItemParams through its private
 * constructor.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

class OwnedItemParams private constructor(builder: Builder): Params(){
    val callback: ((Result<List<OwnedItem>>) -> Unit)? = builder.callback
    val isForceRegister: Boolean = builder.isForceRegister

    class Builder: Params.Builder<Builder>() {
        var callback: ((Result<List<OwnedItem>>) -> Unit)? = null
            private set

        /**
         * Stays false unless setForceRegister(true) is called.
         */
        var isForceRegister: Boolean = false
            private set

        fun setCallback(callback: ((Result<List<OwnedItem>>) -> Unit)) = apply {
            this.callback = callback
        }

        fun setForceRegister(isForceRegister: Boolean) = apply {
            this.isForceRegister = isForceRegister
        }

        override fun build() = OwnedItemParams(this)
    }
}
