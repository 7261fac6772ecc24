/*
 * Logout outcomes, each carrying a fixed integer code from 0 to 2.
 */
package kr.co.sysavan.pinkfongid.membership.data

enum class LogoutResult(val value: Int) {
    Ok(0),
    Failure(1),
    Cancel(2)
}
