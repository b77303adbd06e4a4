/*
 * Draws a pie chart in which each value in times is shown as its share of alltime, on a fixed
 * 500×500 view. setTime stores the data and schedules a redraw. onDraw then makes two passes over
 * times: the first fills wedges clockwise, and the second writes each wedge's floored percentage
 * near its middle. Both passes advance startangle by each wedge's sweep, so labels and wedges line
 * up.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View

import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * 睡眠区分饼图
 */
class SleepShapedView : View {

    var paint: Paint? = null
    /**
     * Wedge i takes colors[i], so the palette is read by segment index.
     */
    var colors: ArrayList<Int> = arrayListOf(Color.parseColor("#009A78"), Color.parseColor("#AB8C58"), Color.parseColor("#5E6B9D"))
    var times: ArrayList<Int> = ArrayList()
    var alltime = 0
    var startangle = -90f  //弧形起始角度
    /**
     * The rect's top-left corner is fixed at 40, so with d = 480 the pie spans 40 to 480 on both
     * axes.
     */
    var d = 480f  //弧形外接矩形右下角坐标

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
        paint = Paint()
        paint!!.isAntiAlias = true
        paint!!.style = Paint.Style.FILL//实心效果，描边为 STROKE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Measure specs are ignored; 500 leaves room for the first wedge's 20-pixel offset past d.
        setMeasuredDimension(500, 500)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paint!!.color = Color.parseColor("#5E6B9D")
        //画各段圆弧
        var f = RectF(40f, 40f, d, d)
        var i = 0
        if (times.size > 0) {
            do {
                paint!!.color = colors[i]

                // Sweep is the segment's share of 360 degrees; e.g. times [3, 1] with alltime 4
                // gives 270 and 90.
                var angle = times[i].toFloat() / alltime * 360
                Log.e("--angle", "$angle")
                if (i == 0) {
                    //第一段沿其中线方向偏移，突出显示
                    var a = 40.toDouble()
                    var b = 20.toDouble()
                    // Moves the whole rect 20 px along the wedge's mid-angle; a 90-degree first
                    // wedge from -90 has mid-angle -45, so it shifts about 14 px right and 14 px
                    // up.
                    f = RectF((a + b * Math.cos((startangle + angle / 2) * Math.PI / 180.00)).toFloat(), (a + b * Math.sin((startangle + angle / 2) * Math.PI / 180.00)).toFloat(), d + Math.cos((startangle + angle / 2) * Math.PI / 180.00).toFloat() * 20f, d + Math.sin((startangle + angle / 2) * Math.PI / 180.00).toFloat() * 20f)

                    canvas!!.drawArc(f, startangle, angle, true, paint!!)
                } else if (i == 1) {

                    // Restores the unshifted rect, which the else branch reuses for later wedges.
                    f = RectF(40f, 40f, d, d)
                    canvas!!.drawArc(f, startangle, angle, true, paint!!)

                } else {
                    canvas!!.drawArc(f, startangle, angle, true, paint!!)
                }
                startangle += angle
                i++
            } while (i < times.size)
        }


        // 绘制各段百分比文字
        startangle = -90f
        // startangle was reset just above, so labels follow the same angles as the wedges.
        i = 0
        if (times.size > 0) {
            do {
                var angle = times[i].toFloat() / alltime * 360
                var T = Paint()
                T.textSize = 40f
                T.color = Color.YELLOW
                val format = DecimalFormat("0.##")
                format.roundingMode = RoundingMode.FLOOR
                // FLOOR with "0.##" truncates to two decimals; e.g. 2 of 3 gives 66.66%, so the
                // labels can sum below 100.
                val str = (format.format(times[i].toFloat() / alltime * 100)).toString() + "%"
                canvas!!.drawText(str, d / 2 - 6 + ((d - 20) / 2 / 2 * Math.cos((startangle + angle / 2) * Math.PI / 180.0)).toFloat(),
                        d / 2 + ((d) / 2 / 2 * Math.sin((startangle + angle / 2) * Math.PI / 180.0)).toFloat(), T)


                Log.e("--", (width / 2 - 20 + ((width - 20) / 2 * Math.cos((startangle + angle / 2) * Math.PI / 180.0)).toFloat()).toString() + ":" + ((width - 20) / 2 * Math.sin((startangle + angle / 2) * Math.PI / 180.0)).toFloat())
                startangle += angle
                i++
            } while (i < times.size)
        }
    }

    /**
     * Keeps the caller's list reference; postInvalidate queues onDraw and may be called off the UI
     * thread.
     */
    fun setTime(ts: ArrayList<Int>, all: Int) {
        times = ts
        alltime = all
        Log.e("--", ts.toString() + " " + alltime)
        postInvalidate()
    }
}
