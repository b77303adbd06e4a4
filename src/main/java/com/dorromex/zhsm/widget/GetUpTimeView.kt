/*
 * Draws one column per entry of weeks, with its weekday label and date along the bottom. The
 * matching "HH:mm" time is plotted as a point joined by lines to its neighbours. The vertical
 * scale runs from the earliest to the latest parsed time, with 30 minutes of padding at each end.
 * Each setter replaces one list and redraws, and onDraw accepts lists of different lengths, so the
 * setters can be called in any order.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/*
 * 周报的起床时间折线图，时间为 "HH:mm"
 */
class GetUpTimeView : View {

    private val pointpaint = Paint()
    private val titlepaint = Paint()
    private val linepaint = Paint()
    /**
     * weeks sets the column count; dates and times past that count are not drawn.
     */
    private var weeks: ArrayList<String> = ArrayList()
    private var dates: ArrayList<String> = ArrayList()
    private var times: ArrayList<String> = ArrayList()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        pointpaint.isAntiAlias = true
        pointpaint.color = Color.parseColor("#AB8C58")
        titlepaint.isAntiAlias = true
        titlepaint.textSize = 30f
        titlepaint.textAlign = Paint.Align.CENTER
        titlepaint.color = Color.parseColor("#CFCFD0")
        linepaint.isAntiAlias = true
        linepaint.strokeWidth = 4f
        linepaint.color = Color.parseColor("#4E5674")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(1000, widthMeasureSpec), resolveSize(600, heightMeasureSpec))
    }

    //"HH:mm" 转成分钟，不是时间则为 null
    private fun minutes(s: String): Int? {
        val parts = s.split(":")
        // A string without a colon, such as "--", gives null and that day gets no point. Hours and
        // minutes are not range-checked, so "07:30" gives 450 and "25:99" gives 1599.
        if (parts.size < 2) return null
        val h = parts[0].trim().toIntOrNull() ?: return null
        val m = parts[1].trim().toIntOrNull() ?: return null
        return h * 60 + m
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = weeks.size
        if (count == 0) return
        val step = width.toFloat() / count
        weeks.forEachIndexed { i, s -> canvas.drawText(s, step * i + step / 2, height - 50f, titlepaint) }
        dates.forEachIndexed { i, s -> if (i < count) canvas.drawText(s, step * i + step / 2, height - 10f, titlepaint) }

        val ms = times.map { minutes(it) }
        val known = ms.filterNotNull()
        if (known.isEmpty()) return
        // The padding also keeps hi − lo at least 60. If every time is equal, the divisor is still
        // nonzero and the points sit halfway down.
        val lo = known.minOrNull()!! - 30
        val hi = known.maxOrNull()!! + 30
        // The plot runs from 60 px down to 110 px above the bottom. This leaves room for the
        // labels at height−50 and height−10, and for the time text drawn 25 px above each point.
        val top = 60f
        val bottom = height - 110f
        val points = ArrayList<Pair<Int, Float>>()
        for (i in 0 until Math.min(count, ms.size)) {
            val m = ms[i] ?: continue
            //越早越靠上
            points.add(Pair(i, top + (m - lo).toFloat() / (hi - lo) * (bottom - top)))
        }
        // Lines join consecutive parsed points, so a day with no time is bridged by a line between
        // its neighbours rather than leaving a gap.
        for (k in 1 until points.size) {
            canvas.drawLine(step * points[k - 1].first + step / 2, points[k - 1].second, step * points[k].first + step / 2, points[k].second, linepaint)
        }
        points.forEach { (i, y) ->
            canvas.drawCircle(step * i + step / 2, y, 12f, pointpaint)
            // times[i] exists because i stays below ms.size, which equals times.size.
            canvas.drawText(times[i], step * i + step / 2, y - 25f, titlepaint)
        }
    }

    fun setWeeks1(ws: ArrayList<String>) {
        this.weeks = ws
        postInvalidate()
    }

    fun setDates1(ds: ArrayList<String>) {
        this.dates = ds
        postInvalidate()
    }

    fun setTimes1(ts: ArrayList<String>) {
        this.times = ts
        postInvalidate()
    }
}
