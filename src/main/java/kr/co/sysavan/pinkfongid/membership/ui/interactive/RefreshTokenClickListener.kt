/*
 * On click, asks MembershipManager's PinkfongId to refresh the access token, passing a
 * RefreshTokenCallback that wraps this listener and its fragment.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.view.View
import kr.co.sysavan.pinkfongid.membership.MembershipManager

class RefreshTokenClickListener(val fragment: HiddenFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        MembershipManager.pinkfongId.refreshAccessToken(RefreshTokenCallback(this))
    }
}
