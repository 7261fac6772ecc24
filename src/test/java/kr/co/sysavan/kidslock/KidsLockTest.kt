/*
 * Robolectric tests for KidsLock, the arithmetic parent gate dialog. Each test gets a shown lock
 * with counters for its success and cancel callbacks. Tests press digit views and move the paused
 * main looper forward to run the lock's delayed steps.
 */
package kr.co.sysavan.kidslock

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import android.os.Looper
import java.time.Duration

/**
 * The Robolectric runner gives the lock a real activity, dialogs and a controllable main looper.
 */
@RunWith(RobolectricTestRunner::class)
class KidsLockTest {
    /**
     * Counts calls to the onSuccess lambda passed to the lock.
     */
    private var succeeded = 0
    /**
     * Counts calls to the onCancel lambda passed to the lock.
     */
    private var cancelled = 0
    // The device's part: a media player that can load the click sound.
    init { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Properties and the init block run in text order, so the media provider is set before the
     * lock builds its player. show() followed by idle(0) runs the posted work, so the dialog is up
     * before each test.
     */
    private val lock = KidsLock(activity, { succeeded++ }, { cancelled++ }).apply { show(); idle(0) }

    /**
     * Moves the main looper clock ahead by ms and runs the tasks that fall due. The lock's delays
     * only pass through these calls.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(id: Int) = lock.findViewById<TextView>(id).text.toString()
    /**
     * digit indexes a ten-entry list, so callers rely on the two operands adding up to at most 9.
     */
    private fun answer() = text(R.id.operand_left).toInt() + text(R.id.operand_right).toInt()
    private fun digit(n: Int) = lock.findViewById<TextView>(
        listOf(R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9)[n]
    )

    @Test
    fun rightDigitCallsOnSuccessAndDismisses() {
        assertTrue(lock.isShowing)
        assertEquals("?", text(R.id.result))
        digit(answer()).performClick()
        // Success is reported only after a delay, and one second of idle lets it run.
        idle(1000)
        assertEquals(1, succeeded)
        assertEquals(0, cancelled)
        assertFalse(lock.isShowing)
    }

    @Test
    fun wrongDigitShakesAndAsksAgain() {
        // Adding 1 mod 10 never gives the right answer: with an answer of 9 it presses 0.
        digit((answer() + 1) % 10).performClick()
        // The digits stop taking clicks while a wrong answer is being handled.
        assertFalse(digit(0).isClickable)
        idle(1000)
        assertEquals("?", text(R.id.result))
        val root = lock.findViewById<android.view.View>(R.id.root)
        // A second idle lets the shake finish, so the root is back at translation 0 and the digits
        // work again.
        idle(1000)
        assertEquals(0f, root.translationX)
        assertTrue(digit(0).isClickable)
        assertTrue(lock.isShowing)
        // A wrong answer calls neither callback and keeps the dialog open.
        assertEquals(0, succeeded + cancelled)
    }

    @Test
    fun closeIconCallsOnCancelEvenWhileADigitIsChecked() {
        digit(answer()).performClick()
        // Close is pressed before the right answer's delay has run out.
        lock.findViewById<android.view.View>(R.id.close).performClick()
        idle(1000)
        // Closing reports a cancel, and the pending success never fires.
        assertEquals(1, cancelled)
        assertEquals(0, succeeded)
        assertFalse(lock.isShowing)
        // buttonSoundPlayer is private, so reflection reads it to check the player was released
        // (END state) on close.
        val player = KidsLock::class.java.getDeclaredField("buttonSoundPlayer").apply { isAccessible = true }.get(lock)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player as android.media.MediaPlayer).state)
    }
}
