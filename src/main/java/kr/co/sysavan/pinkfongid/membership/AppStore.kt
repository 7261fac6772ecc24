/*
 * Pairs an app store's implementing class with its name string.
 */
package kr.co.sysavan.pinkfongid.membership

interface AppStore {
    val appStoreClass: Class<*>
    val appStoreName: String
}
