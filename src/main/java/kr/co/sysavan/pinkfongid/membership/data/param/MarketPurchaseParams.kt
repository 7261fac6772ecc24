/*
 * Describes a purchase request for a Google item, split into NonConsume for in-app items and Subs
 * for subscriptions. Each kind has a Builder that takes the Activity up front and collects the sku
 * and callback, and Subs also collects an old receipt. build() hands the Builder to a private
 * constructor that copies the values. Both constructors call error() when no sku was set, which
 * throws IllegalStateException, so setSku with a non-null value must come before build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {
    abstract val sku: String
    abstract val callback: ((Result<IAPReceipts>) -> Unit)?

    sealed class Google : MarketPurchaseParams(){
        abstract val type: String

        // Marker with no members; only NonConsume implements it, which lets callers tell in-app
        // requests apart from Subs.
        interface GoogleInApp

        class NonConsume private constructor(builder: Builder): Google(), GoogleInApp {
            /**
             * Taken from InApp.GoogleType, so each subclass reports its own purchase kind.
             */
            override val type: String = InApp.GoogleType.InApp.value
            val activity: Activity = builder.activity
            override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: error("must be has sku")

            class Builder(val activity: Activity): Params.Builder<Builder>() {
                var callback: ((Result<IAPReceipts>) -> Unit)? = null
                    private set
                var sku: String? = null
                    private set

                fun setCallback(callback: ((Result<IAPReceipts>) -> Unit)) = apply {
                    this.callback = callback
                }

                fun setSku(sku: String) = apply {
                    this.sku = sku
                }

                override fun build(): NonConsume {
                    return NonConsume(this)
                }
            }
        }

        class Subs private constructor(builder: Builder): Google() {
            override val type: String = InApp.GoogleType.Subs.value
            val activity: Activity = builder.activity
            override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: error("must be has sku")
            /**
             * Unlike the other fields this is a var, so it can be replaced after build; it is null
             * when setOldReceipt was not called or was given null.
             */
            var oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(val activity: Activity): Params.Builder<Builder>() {
                var callback: ((Result<IAPReceipts>) -> Unit)? = null
                    private set
                var sku: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set
                private var type: String? = null

                fun setCallback(callback: ((Result<IAPReceipts>) -> Unit)) = apply {
                    this.callback = callback
                }

                /**
                 * Takes a nullable value, but a null sku here makes build() throw.
                 */
                fun setSku(sku: String?) = apply {
                    this.sku = sku
                }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?) = apply {
                    this.oldReceipt = oldReceipt
                }

                override fun build(): Subs {
                    return Subs(this)
                }
            }
        }
    }
}
