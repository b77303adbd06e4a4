/*
 * Draws a weekly sleep bar chart as a custom View: hour labels up the left, week and date labels
 * along the bottom, and one rounded bar per entry in times. Each bar's height and colour come from
 * an "H.M" string. Every draw clears and refills touchareas, and onTouchEvent hit-tests a finger
 * lift against those boxes to set currentIndex and show the duration text above that bar. All
 * touch events also go through a GestureDetector, whose onFling calls left() or right() on the
 * listener. Callers supply data through setWeeks1, setDates1 and setTimes1, and each of these
 * schedules a redraw.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.dorromex.zhsm.sleep.SleepReportActivity

/**
 * Acts as its own gesture listener, so the GestureDetector built in init reports flings back to
 * onFling in this class.
 */
class WeekOfAnalysis : View,GestureDetector.OnGestureListener {

    //y坐标轴的数据
    var ytitles = arrayListOf("0","2","4","6","8","10","小时")
    //x坐标轴的单位数据 周
    var weeks = ArrayList<String>()
    //x坐标轴的单位数据 日
    var dates = ArrayList<String>()
    //柱状图的颜色
    var colors = arrayListOf("#AB8C58","#5E6B9D","#009A78")
    //纵坐标的值
    var times = ArrayList<String>()
    //当前的类型
    var currentType = 0
    //画笔
    lateinit var paint: Paint

    /**
     * Built in init with this view as its listener, and fed every event from onTouchEvent.
     */
    lateinit var gestureDetector:GestureDetector
    //左右滑动的接口
    var listener: WeekOfAnalsisScorllLeftRightListener?=null
    //圆角矩形的集合
    var paths = ArrayList<Path>()
    //圆角区域的集合
    var regions = ArrayList<Region>()
    //选中柱子的位置
    var currentIndex = 0
    //是否选中
    var isshow_time = false
    /**
     * Every constructor ends in init, so paint and gestureDetector are set before any draw or
     * touch reaches the lateinit fields.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }


    /**
     * One shared Paint serves all axis text and bars, and each draw method sets its colour before
     * use, so its colour after a draw is whatever the last bar used.
     */
    fun init() {
        paint =  Paint()
        paint.textSize = 30f
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        // Passing this registers the view's own overrides as the callbacks, so the fling logic
        // lives below rather than in a separate object.
        gestureDetector = GestureDetector(this)
    }
    //柱状图的触摸区域
    var touchareas = ArrayList<TouchArea>()
    /**
     * The order matters: drawbarchat refills touchareas, and the selected-bar label below reads
     * touchareas[currentIndex], so the label must come after the bars.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawy(canvas!!)
        drawweek(canvas!!)
        drawdate(canvas!!)
        drawbarchat(canvas!!)
        if(isshow_time){
            val p = Paint()
            p.color = Color.WHITE
            p.textSize =25f

            // currentIndex indexes both times and touchareas, so the label text and its position
            // come from the same entry.
            var time = times.get(currentIndex)
            // Turns "7.30" into "7小时30分" by swapping the dot for the hour unit and appending the
            // minute unit.
            var ts = time.replace(".","小时")+"分"
            Log.e("--top",touchareas[currentIndex].t.toString())
            // Moves the text left of the bar's left edge by a share of its own width; a 105 px
            // wide label starts 30 px left of l.
            var rate = touchareas[currentIndex].l.toDouble() - (p.measureText(ts).toDouble() / (3.5)).toDouble()

            // The baseline sits 15 px above the bar's top, so the text floats just over the
            // selected bar.
            canvas.drawText(ts, rate.toFloat(), touchareas[currentIndex].t - 15, p)
        }

    }

    /**
     * Ignores the parent's specs and always reports 1000 by 900 px, so the fixed pixel offsets in
     * the draw methods are laid out against that box.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(1000,900)
    }
    //绘制纵坐标的值
    fun drawy(canvas: Canvas){
        // Starts at the bottom edge and moves up 120 px per label, so with height 900 the seven
        // labels land at baselines 780, 660 and so on up to 60.
        var basey = this.height
        paint.color = Color.parseColor("#4E5674")

        var size = ytitles.size
        if(size > 0){
            ytitles.forEachIndexed { index, s ->
                basey = basey - 120
                canvas.drawText(s, 25f, basey.toFloat(), paint)
            }
        }
    }

    //绘制周的值
    fun drawweek(canvas: Canvas){
        // The first week label is drawn at x 135 and each following one 135 px further right, all
        // on a baseline 70 px above the bottom.
        var basex = 0
        paint.color = Color.parseColor("#CFCFD0")

        var size = weeks.size
        if(size > 0){
            weeks.forEachIndexed { index, s ->
                basex = basex + 135
                canvas.drawText(s, basex.toFloat(), this.height.toFloat()-70, paint)
            }
        }
    }

    //绘制日的值
    fun drawdate(canvas: Canvas){
        // Dates step 128 px and are shifted 10 px left, so the first sits at x 118, on a baseline
        // 30 px above the bottom, below the week row.
        var basex = 0
        paint.color = Color.parseColor("#CFCFD0")

        var size = dates.size
        if(size > 0){
            dates.forEachIndexed { index, s ->
                basex = basex + 128
                canvas.drawText(s, basex.toFloat()-10, this.height.toFloat()-30, paint)
            }
        }
    }

    //绘制柱状图
    fun drawbarchat(canvas: Canvas){
        // Bars step 120 px, so bar n spans from 120·(n+1)+10 to 120·(n+1)+60, which makes each bar
        // 50 px wide.
        var basex = 0
        val basey = this.height
        // Cleared on each draw so the hit boxes always match the bars just painted rather than an
        // older data set.
        touchareas.clear()
        var size = times.size
        if(size > 0){
            times.forEachIndexed { index, s ->
                 var testIndex =  s.substring(0,s.indexOf("."))
                 // The digits after the dot are added as raw pixels, so "7.30" adds 30 while "7.5"
                 // adds only 5.
                 var testEnd = s.substring(s.indexOf(".")+1,s.length)
                basex = basex + 120
                // Colour by whole hours: up to 7 uses colors[0], exactly 8 uses colors[2], and 9
                // or more uses colors[1].
                if(testIndex.toInt() > 7 && testIndex.toInt() < 9){
                    paint.color = Color.parseColor(colors[2])
                }
                 if(testIndex.toInt() >= 9){
                    paint.color = Color.parseColor(colors[1])
                }
                if(testIndex.toInt() <=7){
                    paint.color = Color.parseColor(colors[0])
                }

                var region = Region()
                var pp1 = Path()
                var l = 0f
                var t = 0f
                var r = 0f
                var b = 0f
                // Every bar's bottom is height-120, the baseline of the "0" label. The hour picks
                // a fixed rise and the minutes add to it. With height 900, "7.30" gives t =
                // 900-520-30-20 = 330 and b = 780, so the bar is 450 px tall. Hours outside 0 to
                // 16 match no branch, so no bar and no touch area are added for them.
                when(testIndex.toInt()){
                    // Hours 0 and 1 skip the extra 20 px that hours 2 and up subtract from the
                    // top.
                    0->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-120 -(testEnd.toInt()) ).toFloat()
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    1->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-180 -(testEnd.toInt())).toFloat()
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }

                    2->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-240 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    3->{

                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-300 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    4->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-360 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    5->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-420 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    6->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-480 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    // From 2 to 8 hours the rise grows by 60 px per hour, except the step from 7
                    // to 8, which is 80.
                    7->{

                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-520 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    8->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-600 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    9->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-660 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    10->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-720 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    // From 10 hours on the steps get smaller (740, 775, 788, 815, 828, 840), so
                    // tall bars rise less per hour near the top of the chart.
                    11->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-740 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    12->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-775 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    13->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-788 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    14->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-815 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    15->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-828 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }
                    16->{
                        r = (basex + 60).toFloat()
                        b = (basey- 120).toFloat()
                        l = basex.toFloat() + 10
                        t =  (basey-840 -(testEnd.toInt())).toFloat()-20
                        var rest = RectF(l,t,r,b)
                        canvas.drawRoundRect(rest, 50f,50f,paint)
                        var tc = TouchArea()
                        tc.l = l
                        tc.t = t
                        tc.r = r
                        tc.b = b
                        touchareas.add(tc)
                    }

                }

                  }
        }
    }


    /**
     * Holds the left, top, right and bottom pixel edges of one drawn bar, in view coordinates, for
     * hit testing and label placement.
     */
    class TouchArea(){
        var l = 0f
        var t = 0f
        var r = 0f
        var b = 0f
    }

    //设置周的值并重置选中状态
    fun setWeeks1(ws:ArrayList<String>){
        // Starting a new week drops the old hit boxes and hides the label, so no bar from the
        // previous data stays selected.
        touchareas.clear()
        currentIndex = 0
        isshow_time = false
        weeks = ws
        // postInvalidate can be called off the UI thread, and the redraw rebuilds touchareas from
        // the current data.
        postInvalidate()
    }

    /**
     * Unlike setWeeks1, this leaves the selection and touch areas as they are.
     */
    fun setDates1(ds:ArrayList<String>){
        dates = ds
        postInvalidate()
    }
    /**
     * Also keeps currentIndex and isshow_time, so only setWeeks1 clears the selection.
     */
    fun setTimes1(ts:ArrayList<String>){
        times = ts
        Log.e("--times",ts.toString())
        postInvalidate()
    }


    /**
     * Only a finger lift is hit-tested. A box matches when x lies within 20 px beyond either side
     * edge and y lies strictly between its top and bottom. The first match in index order wins.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if(event.action ==  MotionEvent.ACTION_UP ){
            val x = event.x
            val y = event.y
            var size = touchareas.size
            if(size>0){
                for (index in touchareas.indices) {
                    if(x < touchareas[index].r+20 && touchareas[index].l-20 <x && y  < touchareas[index].b && touchareas[index].t < y){
                        Log.e("--index",weeks[index]+" "+"true")
                        currentIndex = index
                        isshow_time = true
                        postInvalidate()
                        break
                    }
                }
            }
        }
         // Every event, not just ACTION_UP, goes to the detector so it can see the full
         // down-move-up sequence a fling needs. Returning true keeps this view receiving the rest
         // of each gesture.
         gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onShowPress(e: MotionEvent) {

    }

    /**
     * Taps are handled by the ACTION_UP hit test in onTouchEvent rather than here.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }





    /**
     * Its return value does not decide delivery, since onTouchEvent returns true on its own.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    /**
     * A fling counts only after more than 100 raw px of horizontal travel. For example, a start at
     * x 500 and an end at 350 gives 150, so left() is called, while the reverse motion calls
     * right(). The velocity test only excludes exactly zero. A listener must be set through
     * setWeekOfListener first, or the !! throws; a null e1 throws as well.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        Log.e("--fling","onfiling")
        if (e1!!.getRawX() - e2.getRawX() > 100.0 && Math.abs(velocityX) > 0) {
//            图表向左滚动
            listener!!.left()
        } else if (e2.getRawX() - e1.getRawX() > 100.0 && Math.abs(velocityX) > 0) {
//            图表向右滚动
            listener!!.right()
        }
        // The fling is reported as consumed even when neither threshold is met.
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }
    //左右滑动的回调接口
    interface WeekOfAnalsisScorllLeftRightListener{
        fun left();
        fun right()
    }
   //将接口传递过去
    fun setWeekOfListener(wlistener: WeekOfAnalsisScorllLeftRightListener){
        // Replaces any earlier listener; only one receives the left and right calls.
        listener = wlistener
    }

    /**
     * Requires the view to be hosted in a SleepReportActivity, since the cast on context throws
     * otherwise; the listener is registered on that activity, not on this view.
     */
    fun regest(myOnTouchListener: SleepReportActivity.MyOnTouchListener){
        (context as SleepReportActivity).registerMyOnTouchListener(myOnTouchListener)

    }
}
