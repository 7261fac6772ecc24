/*
 * Turns a PinkfongID result into exactly one toast shown in the listener's fragment. The toast
 * says whether the user is logged out, the call failed, the token came back null, or the token was
 * copied.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.PinkfongIDCallback
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.setSensitivePrimaryClip
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * 액세스 토큰을 받아 클립보드에 저장하는 콜백
 */
internal class RefreshTokenCallback(private val listener: RefreshTokenClickListener) : PinkfongIDCallback {
    override fun execute(result: PinkfongIDCallbackResult) {
        // Login state is read from MembershipManager, not from result, so a logged-out user gets
        // this toast whatever the result holds.
        if (!MembershipManager.pinkfongId.isLoggedIn) {
            toast(listener.fragment.requireContext(), "로그인이 안되어있어용")
        } else {
            toast(listener.fragment.requireContext(), when {
                // Checks run in order: a failed result wins over a null token, and only a success
                // that carries a token reaches the clipboard.
                result.success.not() -> "PID ERROR!!"
                result.accessToken == null -> "Access Token NULL!!"
                else -> {
                    // The token is copied as a sensitive clip before the success text is returned
                    // for the toast.
                    listener.fragment.clipboardManager.setSensitivePrimaryClip("access_token", result.accessToken)
                    "Access Token 클립보드에 저장!!"
                }
            })
        }
    }
}
