/*
 * Measures elapsed wall-clock milliseconds and provides a logging hook whose body does nothing
 * with the message.
 */
package kr.co.sysavan.pinkfongid.membership.util

internal object Common {

    fun startTime(): Long {
        return System.currentTimeMillis()
    }

    fun endTime(startTime: Long): Long {
        return System.currentTimeMillis() - startTime
    }

    fun log(msg: String) {
        // Logging is disabled
    }
}
