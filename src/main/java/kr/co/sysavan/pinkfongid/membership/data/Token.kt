/*
 * Wraps a raw access token and exposes it with a "Bearer " prefix, or null.
 */
package kr.co.sysavan.pinkfongid.membership.data

data class Token(
    private val _accessToken: String?,
    val rgToken: String?
){
    val accessToken: String? get() = if(_accessToken != null) "Bearer $_accessToken" else null
}
