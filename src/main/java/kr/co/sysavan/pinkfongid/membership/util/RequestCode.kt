/*
 * Pairs each request kind with a fixed integer code, read through the code property.
 */
package kr.co.sysavan.pinkfongid.membership.util

enum class RequestCode(val code: Int) {
    Login(257),
    LoginAndPurchase(8224)
}
