/*
 * Renders sleep segments as bars on a time axis that runs from the earliest start to the latest
 * end, with both ends labelled in HH:mm. Each segment's row is chosen by comparing its colour to
 * the awake and light values. Tapping a bar highlights it by dimming the others and passes its
 * index to the listener from setOnSelectedChanged. setValues replaces the data and clears the
 * highlight.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date

/*
 * 睡眠分期图：每段为 [开始毫秒, 结束毫秒, 颜色]，清醒在上、浅睡居中、深睡在下
 */
class SleepCartogramView : View {

    private var list = ArrayList<Array<Long>>()
    private var listener: ((Int) -> Unit)? = null
    private var currentIndex = -1
    private val paint = Paint()
    private val textpaint = Paint()
    /**
     * The colour ints are widened to Long so they compare with item[2]. Any item[2] not exactly
     * equal to awake or light is drawn in the bottom row.
     */
    private val awake = Color.parseColor("#AB8C58").toLong()
    private val light = Color.parseColor("#5E6B9D").toLong()

    /**
     * Returns the live list, not a copy, so changes made through it show on the next redraw.
     */
    val values: ArrayList<Array<Long>>
        get() = list

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        paint.isAntiAlias = true
        textpaint.isAntiAlias = true
        textpaint.textSize = 30f
        textpaint.color = Color.parseColor("#CFCFD0")
    }

    fun setValues(vs: ArrayList<Array<Long>>) {
        list = vs
        currentIndex = -1
        postInvalidate()
    }

    fun setOnSelectedChanged(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(900, widthMeasureSpec), resolveSize(360, heightMeasureSpec))
    }

    /**
     * Both scan the whole list on each call and throw on an empty list, so they are reached only
     * after an emptiness check.
     */
    private fun start(): Long = list.minOf { it[0] }

    private fun end(): Long = list.maxOf { it[1] }

    //时间对应的横坐标
    private fun xOf(t: Long): Float {
        // A span of at least 1 ms avoids dividing by zero when all segments start and end at the
        // same moment. For example, with start 0, end 8 h and width 900, a time 2 h in maps to x
        // 225.
        val span = Math.max(end() - start(), 1L)
        return (t - start()).toFloat() / span * width
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (list.isEmpty()) return
        val bottom = height - 50f
        // There are three equal rows above a 50 px label strip. Each bar runs from its row's top
        // down to the strip, so awake bars are the tallest and deep bars the shortest.
        val row = bottom / 3
        list.forEachIndexed { index, item ->
            val top = when (item[2]) {
                awake -> 0f
                light -> row
                else -> row * 2
            }
            // The item's stored colour is used as the ARGB int, and its alpha is then overwritten.
            paint.color = item[2].toInt()
            // 120 of 255 dims every segment except the selected one; with no selection (−1) all
            // are opaque.
            paint.alpha = if (currentIndex == -1 || currentIndex == index) 255 else 120
            canvas.drawRect(RectF(xOf(item[0]), top, xOf(item[1]), bottom), paint)
        }
        // Formats in the device's default time zone.
        val format = SimpleDateFormat("HH:mm")
        textpaint.textAlign = Paint.Align.LEFT
        canvas.drawText(format.format(Date(start())), 0f, height - 10f, textpaint)
        textpaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(format.format(Date(end())), width.toFloat(), height - 10f, textpaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && list.isNotEmpty()) {
            // Takes the first segment whose half-open [start, end) range contains the tap. Taps in
            // gaps or past the last end select nothing and leave the old highlight.
            val index = list.indices.firstOrNull { event.x >= xOf(list[it][0]) && event.x < xOf(list[it][1]) }
            if (index != null) {
                currentIndex = index
                invalidate()
                performClick()
                listener?.invoke(index)
            }
        }
        // Returning true for every event, including DOWN, is needed to receive the ACTION_UP at
        // all.
        return true
    }
}
