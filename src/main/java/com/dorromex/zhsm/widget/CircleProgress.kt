/*
 * Draws a ring made of a faint full circle as the track and a rounded green arc over it. The arc's
 * sweep is pro/max of 360°, starting at 12 o'clock. setpro stores both values and redraws through
 * postInvalidate, so it can be called from any thread.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/*
 * 周报的睡眠时长圆环
 */
class CircleProgress : View {

    private val paint = Paint()
    private val proPaint = Paint()
    private var pro = 0f
    /**
     * Starts at 1, so a ring drawn before setpro shows an empty arc instead of dividing by zero.
     */
    private var max = 1f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        paint.isAntiAlias = true
        paint.strokeWidth = 16f
        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#3cffffff")

        proPaint.isAntiAlias = true
        proPaint.strokeWidth = 16f
        proPaint.style = Paint.Style.STROKE
        proPaint.strokeCap = Paint.Cap.ROUND
        proPaint.color = Color.parseColor("#009A78")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(200, widthMeasureSpec), resolveSize(200, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Math.min(width, height).toFloat()
        // The inset of 8 is half the 16 px stroke, which keeps the stroke from being clipped at
        // the edge. The ring uses the smaller side and is anchored at the top-left.
        val oval = RectF(8f, 8f, size - 8f, size - 8f)
        // 从12点方向开始
        canvas.drawArc(oval, -90f, 360f, false, paint)
        // Clamped to a full circle. For example, pro 6 with max 8 gives 0.75 × 360 = 270°, pro 10
        // with max 8 gives 360°, and max ≤ 0 draws no arc.
        val sweep = if (max > 0) Math.min(pro / max, 1f) * 360 else 0f
        canvas.drawArc(oval, -90f, sweep, false, proPaint)
    }

    fun setpro(pro: Float, max: Float) {
        this.pro = pro
        this.max = max
        postInvalidate()
    }
}
