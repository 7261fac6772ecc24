/*
 * Carries a Google purchase token, response code and debug message as one result value.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class ConsumeResult {
  data class Google(
    val purchaseToken: String?,
    val responseCode: Int,
    val debugMessage: String
  ) : ConsumeResult()
}
