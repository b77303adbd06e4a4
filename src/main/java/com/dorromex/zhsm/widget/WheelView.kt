/*
 * Vertical picker that draws rows around selectedIndex, shifted by the pixel dragOffset, and turns
 * finger drags into index changes. onTouchEvent feeds each move to moveBy, which trades whole rows
 * of dragOffset for index steps. On release it derives a row count from the tap position, the
 * leftover offset or the fling speed and hands it to settle, which animates dragOffset back to
 * zero and reports the choice. The looping flag switches clamp, itemAt and moveBy between wrapping
 * and stopping at the ends.
 */
package com.dorromex.zhsm.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

/*
 * 滚轮选择器：中间一行为选中项，上下各显示 offset 行
 */
open class WheelView : View {

    private var list: List<String> = ArrayList()
    private var offset = 1
    private var selectedIndex = 0
    private var selectedTextSize = 48f
    private var otherTextSize = 34f
    /**
     * Positive values push rows down so the previous item nears the center; moveBy keeps it within
     * one row height.
     */
    private var dragOffset = 0f  //当前拖动的偏移（像素）
    private var lastY = 0f
    private var downY = 0f
    private var tracker: VelocityTracker? = null
    private var animator: ValueAnimator? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val paint = Paint()
    private val linePaint = Paint()

    //循环滚动（LoopView）
    protected open val looping: Boolean
        get() = false

    var items: List<String>
        get() = list
        /**
         * JvmName renames each generated setter so it does not clash on the JVM with the explicit
         * setItems, setSeletion and setOnWheelViewListener methods.
         */
        @JvmName("assignItems")
        set(value) {
            setItems(value)
        }

    var seletion: Int
        get() = selectedIndex
        @JvmName("assignSeletion")
        set(value) {
            setSeletion(value)
        }

    var onWheelViewListener: OnWheelViewListener? = null
        @JvmName("assignOnWheelViewListener")
        set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        linePaint.color = Color.parseColor("#4E5674")
        linePaint.strokeWidth = 2f
    }

    fun setItems(items: List<String>) {
        // Copies the input so later changes to the caller's list do not reach the wheel.
        list = ArrayList(items)
        if (list.isNotEmpty()) selectedIndex = clamp(selectedIndex)
        dragOffset = 0f
        invalidate()
    }

    fun setSeletion(position: Int) {
        animator?.cancel()
        dragOffset = 0f
        // With an empty list the position is stored unclamped; a later setItems clamps it.
        selectedIndex = if (list.isNotEmpty()) clamp(position) else position
        invalidate()
    }

    fun setOffset(offset: Int) {
        this.offset = offset
        requestLayout()
    }

    fun setTextSize(selected: Float, other: Float) {
        selectedTextSize = selected
        otherTextSize = other
        requestLayout()
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        onWheelViewListener = listener
    }

    /**
     * Looping wraps, e.g. -1 with 12 items gives 11; otherwise the index is pinned to 0..size-1.
     */
    private fun clamp(i: Int): Int = if (looping) Math.floorMod(i, list.size) else i.coerceIn(0, list.size - 1)

    /**
     * Each row is twice the selected text size: 48f gives 96 px.
     */
    private fun itemHeight(): Int = (selectedTextSize * 2).toInt()

    private fun itemAt(i: Int): String? {
        if (list.isEmpty()) return null
        if (looping) return list[Math.floorMod(i, list.size)]
        // Outside the list a non-looping wheel gets null, so onDraw skips rows past the ends.
        return if (i in list.indices) list[i] else null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = resolveSize((selectedTextSize * 4).toInt(), widthMeasureSpec)
        // Room for offset rows above and below the center: offset 1 with 96 px rows asks for 288
        // px.
        val h = resolveSize(itemHeight() * (offset * 2 + 1), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ih = itemHeight()
        val centerY = height / 2f
        canvas.drawLine(0f, centerY - ih / 2f, width.toFloat(), centerY - ih / 2f, linePaint)
        canvas.drawLine(0f, centerY + ih / 2f, width.toFloat(), centerY + ih / 2f, linePaint)
        // Covers the whole height plus a spare row each side: height 288, row 96, no drag gives
        // first = floor(-1.5)-1 = -3 and last = ceil(1.5)+1 = 3.
        val first = Math.floor(((-centerY - dragOffset) / ih).toDouble()).toInt() - 1
        val last = Math.ceil(((centerY - dragOffset) / ih).toDouble()).toInt() + 1
        for (k in first..last) {
            val text = itemAt(selectedIndex + k) ?: continue
            val y = centerY + k * ih + dragOffset
            // Only the row within half a row of the middle is drawn large and white, so the
            // highlight switches as a row crosses.
            if (Math.abs(y - centerY) < ih / 2f) {
                paint.textSize = selectedTextSize
                paint.color = Color.WHITE
            } else {
                paint.textSize = otherTextSize
                paint.color = Color.parseColor("#8A8E9E")
            }
            val fm = paint.fontMetrics
            // Subtracting half of ascent plus descent centers the glyphs on y rather than resting
            // them on it.
            canvas.drawText(text, width / 2f, y - (fm.ascent + fm.descent) / 2, paint)
        }
    }

    //拖动 dy 像素，越过一行时移动选中项
    private fun moveBy(dy: Float) {
        val ih = itemHeight()
        dragOffset += dy
        // Each full row of downward drag selects the previous item: row 96 and dragOffset 100 give
        // index-1 and offset 4.
        while (dragOffset >= ih && (looping || selectedIndex > 0)) {
            selectedIndex--
            dragOffset -= ih
        }
        while (dragOffset <= -ih && (looping || selectedIndex < list.size - 1)) {
            selectedIndex++
            dragOffset += ih
        }
        selectedIndex = clamp(selectedIndex)
        // At a non-looping end the loops stop early, so this cap keeps content from drifting more
        // than one row.
        dragOffset = dragOffset.coerceIn(-ih.toFloat(), ih.toFloat())
        invalidate()
    }

    //停在 target 行，并回调
    private fun settle(target: Int, notify: Boolean) {
        // Looping targets stay unwrapped so the next line counts real row distance: 59 to 60 with
        // 60 items adds one row, then clamp stores 0.
        val to = if (looping) target else clamp(target)
        // Turning the index jump into offset keeps content in place: 5 to 7 with dragOffset -10
        // and row 96 gives 182, leaving item 5 at center-10 before the slide to zero.
        dragOffset += (to - selectedIndex) * itemHeight()
        selectedIndex = clamp(to)
        val anim = ValueAnimator.ofFloat(dragOffset, 0f)
        anim.duration = 200
        anim.addUpdateListener {
            dragOffset = it.animatedValue as Float
            invalidate()
        }
        animator = anim
        anim.start()
        // Runs at once, before the 200 ms animation ends.
        if (notify) onWheelViewListener?.onSelected(selectedIndex, list[selectedIndex])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (list.isEmpty()) return super.onTouchEvent(event)
        if (tracker == null) tracker = VelocityTracker.obtain()
        tracker!!.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stopping a running settle lets the finger take over from the current offset.
                animator?.cancel()
                // Keeps scrolling parents from taking the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastY = event.y
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                moveBy(event.y - lastY)
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val ih = itemHeight()
                tracker!!.computeCurrentVelocity(1000)
                val vy = tracker!!.yVelocity
                tracker!!.recycle()
                tracker = null
                // Rounds the leftover offset: dragOffset 60 with row 96 gives steps -1, the
                // previous item.
                var steps = -Math.round(dragOffset / ih)
                if (event.action == MotionEvent.ACTION_UP && Math.abs(event.y - downY) < touchSlop) {
                    //点击上下的行：滚到该行
                    steps = Math.round((event.y - height / 2f - dragOffset) / ih)
                    performClick()
                } else if (Math.abs(vy) > minFling) {
                    // Fling speed vy 1536 px/s with row 96 subtracts 2 steps, so downward flings
                    // move toward earlier items.
                    steps -= Math.round(vy / (ih * 8))
                }
                // Only ACTION_UP notifies; a cancelled gesture still settles silently.
                settle(selectedIndex + steps, event.action == MotionEvent.ACTION_UP)
            }
        }
        return true
    }

    /**
     * Open with an empty default so callers override only onSelected.
     */
    open class OnWheelViewListener {
        open fun onSelected(selectedIndex: Int, item: String?) {}
    }
}
