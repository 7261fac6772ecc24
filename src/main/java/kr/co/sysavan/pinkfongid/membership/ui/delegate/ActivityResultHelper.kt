/*
 * Contract for handling login results, holding the SKU to buy once login finishes.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

interface ActivityResultHelper {
    var skuForLoginAfterPurchase: String?

    fun init(activity: FragmentActivity)

    /**
     * Called with onActivityResult's arguments.
     */
    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
