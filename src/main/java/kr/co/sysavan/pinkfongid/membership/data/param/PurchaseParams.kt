/*
 * Models purchase requests as read-only objects made through nested Builders. Each concrete class
 * has a private constructor, so its Builder's build() is the only way to create one, and build()
 * copies the builder's current values into the new object once. The sealed hierarchy lets callers
 * branch exhaustively on Subs versus NonConsume, and each subclass fixes its type from
 * InApp.GoogleType. A missing sku makes build() throw IllegalStateException.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class PurchaseParams : Params() {

    abstract val sku: String

    abstract val callback: ((Result<List<OwnedItem>>) -> Unit)?

    sealed class Google : PurchaseParams() {

        // Set by each subclass, not by the builder, so a caller cannot pair Subs with the in-app
        // type.
        abstract val type: String

        class Subs private constructor(builder: Builder) : Google() {

            override val type: String = InApp.GoogleType.Subs.value

            val activity: Activity = builder.activity

            override val callback: ((Result<List<OwnedItem>>) -> Unit)? = builder.getCallback()

            /**
             * Property initializers run at construction, so build() throws here, before the object
             * is returned, when setSku was never called.
             */
            override val sku: String = builder.getSku() ?: throw IllegalStateException("must be has sku")

            /**
             * Optional and null by default; setOldReceipt(null) clears a value set earlier.
             */
            val oldReceipt: OldReceipt.Google? = builder.getOldReceipt()

            class Builder(val activity: Activity) : Params.Builder<Builder>() {

                private var callback: ((Result<List<OwnedItem>>) -> Unit)? = null

                private var sku: String? = null

                private var oldReceipt: OldReceipt.Google? = null

                fun setCallback(callback: (Result<List<OwnedItem>>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                fun setSku(sku: String): Builder {
                    this.sku = sku
                    return this
                }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?): Builder {
                    this.oldReceipt = oldReceipt
                    return this
                }

                fun getCallback() = callback

                fun getSku() = sku

                fun getOldReceipt() = oldReceipt

                // Each call creates a new Subs from the values set so far, so one builder can
                // produce several requests.
                override fun build(): Subs {
                    return Subs(this)
                }
            }
        }

        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {

            override val type: String = InApp.GoogleType.InApp.value

            val activity: Activity = builder.activity

            override val callback: ((Result<List<OwnedItem>>) -> Unit)? = builder.getCallback()

            override val sku: String = builder.getSku() ?: throw IllegalStateException("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {

                private var callback: ((Result<List<OwnedItem>>) -> Unit)? = null

                private var sku: String? = null

                fun setCallback(callback: (Result<List<OwnedItem>>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                fun setSku(sku: String): Builder {
                    this.sku = sku
                    return this
                }

                fun getCallback() = callback

                fun getSku() = sku

                override fun build(): NonConsume {
                    return NonConsume(this)
                }
            }
        }

        // A marker with no members; among the shown classes only NonConsume implements it, so an
        // is-check tells it apart from Subs.
        interface GoogleInApp
    }
}
