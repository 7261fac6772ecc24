/*
 * Base types for request parameters and their self-typed builders.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

abstract class Params {
    abstract class Builder<T: Builder<T>> {
        abstract fun build(): Params
    }
}
