/*
 * Binds the AppStore contract to GoogleBillingManager's class, named by the fixed string "Subs".
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership_google.GoogleBillingManager

class Google : AppStore {
    override val appStoreClass: Class<*>
        get() = GoogleBillingManager::class.java

    override val appStoreName: String
        get() = "Subs"
}
