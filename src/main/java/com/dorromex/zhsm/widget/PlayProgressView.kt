/*
 * Draws a circular playback progress ring sized by a bitmap resource. The bitmap is decoded once
 * in init, and its width and height become the view's size and the ring's bounds. refreshPro
 * stores the current and total counts and schedules a redraw. onDraw then paints the bitmap, a
 * full track circle, and a clockwise arc from the top covering pro/all of the circle.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dorromex.zhsm.R

class PlayProgressView : View {


    var vwidth = 0
    var vheight = 0

    var paint:Paint ?=null
    var proPaint:Paint ?=null

    var circleProImage:Bitmap ?=null

    var all:Int=1
    var pro:Int =0

    constructor(context: Context) : super(context){
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        init()
    }

    fun init(){
        circleProImage=BitmapFactory.decodeResource(resources, R.mipmap.play_circle_pro)
        vwidth=circleProImage!!.width
        vheight=circleProImage!!.height

        paint= Paint()
        paint!!.isAntiAlias=true
        paint!!.strokeWidth=5f
        paint!!.style=Paint.Style.STROKE
        paint!!.color= Color.parseColor("#3cffffff")

        proPaint= Paint()
        proPaint!!.isAntiAlias=true
        proPaint!!.strokeWidth=5f
        proPaint!!.style=Paint.Style.STROKE
        proPaint!!.color= Color.parseColor("#489A7E")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawBitmap(circleProImage!!,0f,0f,null)
        // arcs start at the top (12 o'clock)
        var oval = RectF(2f,2f,vwidth.toFloat(),vheight.toFloat())
        canvas.drawArc(oval, -90f, 360f, false, paint!!);

        var oval2= RectF(2f,2f,vwidth.toFloat(),vheight.toFloat())
        // pro becomes a Float before dividing so partial progress is not truncated to 0 by Int
        // division.
        var start:Float=pro.toFloat()/all*360
        canvas.drawArc(oval2, -90f, start , false, proPaint!!);

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Uses the bitmap size plus 4 pixels whatever the parent's measure specs ask for.
        setMeasuredDimension(vwidth+4,vheight+4)
    }


    /**
     * Updates both counts before asking for a redraw. postInvalidate may be called from a non-UI
     * thread. For example, refreshPro(45, 180) redraws a 90-degree arc.
     */
    fun refreshPro(pro:Int, all:Int){
        this.all=all
        this.pro=pro
        postInvalidate()
    }


}
