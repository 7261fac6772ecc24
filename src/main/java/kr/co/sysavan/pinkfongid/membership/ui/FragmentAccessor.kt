/*
 * Counts repeated taps to open a hidden entry. attemptAccess returns true only on the eleventh
 * call made within 5000 ms of the first call, and then starts over.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.util.Common

class FragmentAccessor
{
    companion object
    {
        private const val MAX_TRY_COUNT = 10

        private const val ALLOWED_TIME = 5000

        private const val DEFAULT_ATTEMPT_TIME = -1L
    }

    private var tryCount = 0

    private var clickTime = DEFAULT_ATTEMPT_TIME

    private var attemptTime = DEFAULT_ATTEMPT_TIME

    fun attemptAccess(): Boolean
    {
        clickTime = System.currentTimeMillis()

        Common.log("[Hidden] Click time $clickTime")

        if (tryCount == 0)
        {
            tryCount++

            attemptTime = clickTime

            Common.log("[Hidden] Attempt time $attemptTime")

            return false
        }

        val elapsedTime = clickTime - attemptTime

        // The window is measured from the first tap, not from the previous one. A late tap resets
        // the count and is itself discarded, so the next tap opens a new window.
        if (elapsedTime > ALLOWED_TIME)
        {
            Common.log("[Hidden] $elapsedTime is greater than $ALLOWED_TIME")

            attemptTime = DEFAULT_ATTEMPT_TIME
            tryCount = 0

            return false
        }

        tryCount++

        when
        {
            // tryCount is 2 on the second tap and 11 on the eleventh, so ten taps return false and
            // the eleventh returns true.
            tryCount <= MAX_TRY_COUNT ->
            {
                Common.log("[Hidden] try count ${tryCount - 1}. access false")

                return false
            }
            else ->
            {
                Common.log("[Hidden] try count $tryCount. access true")

                tryCount = 0

                return true
            }
        }
    }
}
