/*
 * Drives the hold-to-stop ring with a Runnable that reposts itself on the view's handler. The
 * finished flag is shared between that Runnable and onTouchEvent. It decides whether a release
 * counts as a short click. It also keeps the ring full after a completed hold until the next
 * press.
 */
package com.dorromex.zhsm.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.dorromex.zhsm.widget.LockStopView

// The lock screen's stop button: LockStopView draws the R.mipmap.end image and its ring,
// and the ring fills while the button is held. A press held for LONG_CLICK_TIME ms fires
// longClickFinish(); a shorter press fires singleClickFinish().
class LongClickView : FrameLayout {

    interface MyClickListener {
        fun singleClickFinish()
        fun longClickFinish()
    }

    private val stopView = LockStopView(context)
    private var myClickListener: MyClickListener? = null
    /**
     * True once a hold has completed; cleared on each ACTION_DOWN.
     */
    private var finished = false

    private val step = object : Runnable {
        override fun run() {
            stopView.pro += STEP_TIME
            stopView.invalidate()
            // With 50 ms steps the ring reaches 1500 after 30 ticks, about 1.5 s of holding, and
            // the runnable then stops reposting.
            if (stopView.pro >= LONG_CLICK_TIME) {
                finished = true
                myClickListener?.longClickFinish()
            } else {
                postDelayed(this, STEP_TIME.toLong())
            }
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        stopView.all = LONG_CLICK_TIME
        addView(stopView)
    }

    fun setMyClickListener(myClickListener: MyClickListener) {
        this.myClickListener = myClickListener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                finished = false
                // Clears a ring left full by a previous hold before the new count starts.
                reset()
                postDelayed(step, STEP_TIME.toLong())
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(step)
                // After a completed hold, the release fires nothing more and the ring stays full.
                if (!finished) {
                    reset()
                    myClickListener?.singleClickFinish()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(step)
                // A cancelled press fires no click of either kind.
                if (!finished) reset()
            }
        }
        // Consuming every event, including DOWN, is what makes this view receive the gesture's UP
        // and CANCEL.
        return true
    }

    private fun reset() {
        removeCallbacks(step)
        stopView.pro = 0
        stopView.invalidate()
    }

    companion object {
        const val LONG_CLICK_TIME = 1500
        const val STEP_TIME = 50
    }
}
