/*
 * Draws a weekly chart on a fixed 1000×1000 view. The chart has y-axis labels from xtitle up the
 * left edge, weekday and date rows near the bottom, one dot per entry of times, and curved
 * segments joining consecutive dots. The three setters replace weeks, dates or times and schedule
 * a redraw. onDraw runs the steps in a fixed order: drawpoint rebuilds the shared points list that
 * drawline then reads, so drawline must come after it. titlepaint is shared by several steps, so
 * each one sets the color and size it needs.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Log
import android.view.View

/*
 *睡眠时长曲线图
*/
class SleepTimeView : View {

    var pointpaint: Paint = Paint()
    var titlepaint: Paint = Paint()
    var pathpaint: Paint = Paint()
    /**
     * drawy draws these bottom-up, except "睡眠质量", which is drawn as a heading at the top.
     */
    var xtitle: ArrayList<String> = arrayListOf("0", "20", "40", "60", "80", "100", "分数", "睡眠质量")
    var weeks: ArrayList<String> = ArrayList()
    var dates: ArrayList<String> = ArrayList()
    var times: ArrayList<String> = ArrayList()
    var points: ArrayList<List<Float>> = ArrayList()
    var path: Path = Path()

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun init() {//初始化画笔AntiAlias：抗锯齿
        pointpaint = Paint()
        pointpaint.isAntiAlias = true
        pointpaint.color = Color.parseColor("#009A78")//0xff009A78
        titlepaint = Paint()
        titlepaint.textSize = 35f
        titlepaint.isAntiAlias = true
        titlepaint.color = Color.parseColor("#CFCFD0")//0xffCFCFD0

        pathpaint = Paint()
        pathpaint.style = Paint.Style.STROKE
        pathpaint.isAntiAlias = true
        pathpaint.color = Color.parseColor("#4E5674")//0xff4E5674

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Measure specs are ignored; drawy's 120-px spacing and the 900/955 baselines assume this
        // height.
        setMeasuredDimension(1000, 1000)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawy(canvas)
        drawx(canvas)
        drawdate(canvas)
        drawpoint(canvas)
        drawline(canvas)
    }

    /**
     * 画y轴
     */
    fun drawy(canvas: Canvas?) {
        var i = 0
        // Starts from the view height and steps up 120 px per ordinary label; with height 1000,
        // "0" lands at 880, "100" at 280 and "分数" at 160.
        var height = getHeight()
        if (xtitle.size > 0) {
            do {
                // The color is reset for every label, so only "分数" gets the darker tone.
                if (xtitle[i] == "分数") {
                    titlepaint.color = Color.parseColor("#4E5674")
                } else {
                    titlepaint.color = Color.parseColor("#CFCFD0")
                }
                if (i >= 0) {
                    if (xtitle[i] == "睡眠质量") {
                        titlepaint.color = Color.parseColor("#ffffff")
                        // This size is set back to 35 by the next ordinary label.
                        titlepaint.textSize = 45f
                        canvas!!.drawText(xtitle[i], 10f, 70f, titlepaint)
                    } else {
                        height -= 120
                        titlepaint.textSize = 35f
                        canvas!!.drawText(xtitle[i], 10f, height.toFloat(), titlepaint)
                    }

                }
                i++
            } while (i < xtitle.size)
        }
    }

    /**
     * 画x轴
     */
    fun drawx(canvas: Canvas?) {
        var sc = 0
        var i = 0
        titlepaint.color = Color.parseColor("#CFCFD0")
        if (weeks.size > 0) {
            do {
                // Labels go at x = 127, 254, 381 … on baseline 900, while dates step by 115, so
                // the two rows drift apart column by column.
                sc += 127
                titlepaint.textSize = 35f

                canvas!!.drawText(weeks[i], (sc).toFloat(), 900f, titlepaint)
                i++
            } while (i < weeks.size)
        }
    }

    /*
    *画日期
     */
    fun drawdate(canvas: Canvas?) {
        var i = 0
        var sc = 0
        if (dates.size > 0) {
            do {
                sc += 115
                // Color is whatever drawx last left in titlepaint.
                titlepaint.textSize = 35f
                canvas!!.drawText(dates[i], (sc).toFloat(), 955f, titlepaint)
                i++
            } while (i < dates.size)

        }
    }

    /*
     * 画点
     * */

    fun drawpoint(canvas: Canvas?) {
        var i = 0
        var sc = 0
        // Cleared every frame so points holds only this draw's dots.
        points.clear()
        // The loop runs over weeks but indexes times, so times needs at least as many entries as
        // weeks, each parseable by toInt.
        if (weeks.size > 0) {

            do {
                val houre = times[i].toInt()

                Log.e("--houre", houre.toString())
                // Dot x positions are 135, 270, 405 … for entries 1, 2, 3.
                sc += 135
                // Values map piecewise: inside each 20-wide band y = 120·k − value, with k = 1 for
                // 0–20, 2 for 20–40 and up to 6 above 100, e.g. 30 → 210, 85 → 515, 110 → 610.
                // Exact multiples of 20 go to 6·value (20 → 120, 100 → 600). Values of 0 or below
                // draw nothing and add no point.
                if (houre > 0 && houre < 20) {
                    canvas!!.drawCircle(sc.toFloat(), (120 - houre).toFloat(), 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), (120 - houre).toFloat()))
                }
                if (houre == 20) {
                    canvas!!.drawCircle(sc.toFloat(), 120f, 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), 120f))
                }
                if (houre > 20 && houre < 40) {
                    canvas!!.drawCircle(sc.toFloat(), (240 - houre).toFloat(), 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), (240 - houre).toFloat()))
                }
                if (houre == 40) {
                    canvas!!.drawCircle(sc.toFloat(), 240f, 15f, pointpaint)
                    // The stored y works out to 240, matching the drawn circle.
                    points.add(arrayListOf(sc.toFloat(), (260 - houre + 20).toFloat()))
                }
                if (houre > 40 && houre < 60) {
                    canvas!!.drawCircle(sc.toFloat(), (360 - houre).toFloat(), 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), (360 - houre).toFloat()))
                }
                if (houre == 60) {
                    canvas!!.drawCircle(sc.toFloat(), 360f, 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), 360f))
                }
                if (houre > 60 && houre < 80) {
                    canvas!!.drawCircle(sc.toFloat(), (480 - houre).toFloat(), 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), (480 - houre).toFloat()))

                }
                if (houre == 80) {
                    canvas!!.drawCircle(sc.toFloat(), 480f, 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), 480f))

                }
                if (houre > 80 && houre < 100) {
                    canvas!!.drawCircle(sc.toFloat(), (600 - houre).toFloat(), 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), (600 - houre).toFloat()))

                }
                if (houre == 100) {
                    canvas!!.drawCircle(sc.toFloat(), 600f, 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), 600f))
                }
                if (houre > 100) {
                    canvas!!.drawCircle(sc.toFloat(), (720 - houre).toFloat(), 15f, pointpaint)
                    points.add(arrayListOf(sc.toFloat(), (720 - houre).toFloat()))
                }
                Log.e("--points", points.toString())
                i++
            } while (i < weeks.size)
        }
    }

    /*
    * 画折线
     */
    fun drawline(canvas: Canvas?) {
        path.reset()
        // Nothing is drawn unless there are at least two dots.
        if (points.size > 1 && points.size > 0) {
            var i = 0
            do {

                if (i != points.size - 1) {

                    // Each pass appends a subpath from just right of dot i to just left of dot
                    // i+1, with its control point 40 px right of and 18 px above dot i. drawPath
                    // then draws the whole accumulated path, so earlier segments are drawn again.
                    path.moveTo(points[i][0] + 14, points[i][1] - 10)
                    path.quadTo(points[i][0] + 40, (points[i][1] - 18), (points[i + 1][0] - 13), (points[i + 1][1] + 5))  //二阶贝塞尔曲线
                    canvas!!.drawPath(path, pathpaint)
                    // Stopping after index 5 joins at most seven dots with six segments.
                    if (i == 5) {
                        break
                    }
                }
                i++
            } while (i < points.size)

        }

    }

    /**
     * Each setter keeps the caller's list, clears points and posts a redraw. drawpoint rebuilds
     * points before drawline reads it.
     */
    fun setWeeks1(ws: ArrayList<String>) {
        this.weeks = ws
        points.clear()
        postInvalidate()
    }

    fun setDates1(ds: ArrayList<String>) {
        this.dates = ds
        points.clear()
        postInvalidate()
    }

    fun setTimes1(ts: ArrayList<String>) {
        this.times = ts
        points.clear()
        postInvalidate()
    }


}
