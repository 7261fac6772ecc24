/*
 * Shows a dialog that asks a single-digit addition question and only reports success when the user
 * answers it. The user taps a digit button, which is shown in the result field for a second and
 * then checked against the sum of the two displayed operands. A right answer calls onSuccess and
 * dismisses the dialog. A wrong answer draws new operands and shakes the layout, and the digit
 * buttons stay disabled until the shake ends. The close icon calls onCancel and dismisses. The
 * operands live only as TextView text and are read back when the answer is checked.
 */
package kr.co.sysavan.kidslock

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Random

class KidsLock(
    private val _context: Context,
    private val onSuccess: (() -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null
) : Dialog(_context) {

    private val buttonSoundPlayer = MediaPlayer.create(context, R.raw.button)
    private lateinit var root: LinearLayout
    private lateinit var resultText: TextView
    private lateinit var leftOpText: TextView
    private lateinit var rightOpText: TextView
    private val random = Random()

    /**
     * A button's position in this list is the digit it enters, because setClicks passes the index
     * as the answer.
     */
    private val numberBtns by lazy {
        listOf(
            R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
            R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
        ).map { findViewById<TextView>(it) }
    }

    /**
     * Lazy so that root is assigned in init before first use. With repeatCount 5 and REVERSE there
     * are 6 passes of 100 ms, about 600 ms. When the shake ends, the listener recenters the layout
     * and re-enables the digits.
     */
    private val anim: ObjectAnimator by lazy {
        ObjectAnimator.ofPropertyValuesHolder(root, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -20f, 20f)).apply {
            duration = FAIL_ANIM_DURATION
            repeatCount = FAIL_ANIM_COUNT
            repeatMode = ValueAnimator.REVERSE
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    root.translationX = 0f
                    setViewsClickable(numberBtns, true)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_kidslock)
        init()
    }

    override fun show() {
        // With no window, it falls back to a plain show.
        with(window ?: return super.show()) {
            requestFeature(Window.FEATURE_NO_TITLE)
            // Show without focus first so the immersive flags are applied before the dialog takes focus
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            decorView.systemUiVisibility = uiOptions
            super.show()
            // Focus is restored only after the window is shown with the immersive flags, so the
            // dialog can still take input.
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    override fun dismiss() {
        // Removing the listeners stops a running shake from re-enabling buttons after the dialog
        // is gone.
        anim.removeAllListeners()
        buttonSoundPlayer.release()
        super.dismiss()
    }

    private fun init() {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        root = findViewById(R.id.root)

        leftOpText = findViewById(R.id.operand_left)
        rightOpText = findViewById(R.id.operand_right)

        resultText = findViewById(R.id.result)

        // The views must be found before initResult writes to them and before setClicks wires
        // them.
        initResult()
        setClicks()
        setCanceledOnTouchOutside(false)
    }

    private fun initResult() {
        initOperand()
        resultText.text = "?"
    }

    // Operands are picked so that their sum is always a single digit
    private fun initOperand() {
        val left = 1 + random.nextInt(8)
        // left is 1..8 and right is 0..8-left, so the sum is at most 8. For example, left 8 forces
        // right 0, so 9 is never a right answer.
        val right = random.nextInt(9 - left)

        leftOpText.text = left.toString()
        rightOpText.text = right.toString()
    }

    private fun compareToResult(result: Int) {
        if (isResult(result)) {
            onSuccess?.invoke()
            dismiss()
        } else {
            // The new question is drawn before the shake, and the buttons are re-enabled only by
            // the animation's end listener.
            initResult()
            anim.start()
        }
    }

    private fun isResult(result: Int): Boolean {
        // The operands are parsed back from the displayed text, so it must stay a plain integer.
        val left = leftOpText.text.toString().toInt()
        val right = rightOpText.text.toString().toInt()
        return left + right == result
    }

    private fun setClicks() {
        numberBtns.forEachIndexed { index, view ->
            view.setOnClickListener {
                buttonSoundPlayer.start()
                resultText.text = index.toString()
                // Disabling all digits keeps a second tap from queuing another check during the
                // delay.
                setViewsClickable(numberBtns, false)
                // The check runs after RESULT_VISIBLE_DURATION so the chosen digit stays visible
                // for one second, unless the dialog was closed meanwhile.
                it.postDelayed({ if (isShowing) compareToResult(index) }, RESULT_VISIBLE_DURATION)
            }
        }
        findViewById<ImageView>(R.id.close).apply {
            // Adds 15 px of tap area on every side of the small close icon.
            increaseTouchScale(15)
            setOnClickListener {
                onCancel?.invoke()
                dismiss()
            }
        }
    }

    private fun setViewsClickable(views: List<View>, isClickable: Boolean) {
        views.forEach { it.isClickable = isClickable }
    }

    companion object {
        private const val RESULT_VISIBLE_DURATION = 1000L
        private const val FAIL_ANIM_COUNT = 5
        private const val FAIL_ANIM_DURATION = 100L
        /**
         * These flags keep the status and navigation bars hidden, with sticky immersive behaviour,
         * while the layout uses the full screen.
         */
        private const val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

}
