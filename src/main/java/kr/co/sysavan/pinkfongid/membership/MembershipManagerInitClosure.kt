/*
 * Implements a mutable property reference to `MembershipManager.initializer`, so that reads and
 * writes made through it go straight to that static field.
 */
package kr.co.sysavan.pinkfongid.membership

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to [MembershipManager.initializer].
 */
@Suppress("unused")
internal class MembershipManagerInitClosure(manager: MembershipManager) :
    MutablePropertyReference0(manager) {
    override fun get(): Any? {
        return MembershipManager.initializer
    }

    override fun set(value: Any?) {
        // Any value that is not an `Initializer`, including null, fails this cast.
        MembershipManager.initializer = value as MembershipManager.Initializer
    }

    override val name: String
        get() = "initializer"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MembershipManager::class.java)
    }

    /**
     * The JVM signature of the `getInitializer` getter, which returns an `Initializer`.
     */
    override fun getSignature(): String {
        return "getInitializer()Lkr/co/sysavan/pinkfongid/membership/MembershipManager\$Initializer;"
    }
}
