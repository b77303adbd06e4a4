/*
 * Paints three coloured bars at hard-coded pixel positions on a view that always measures 800 by
 * 500, with no data input.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class SleepBarChart : View {

    var paint:Paint ?=null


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
        paint= Paint()
        paint!!.color=Color.GREEN
    }


    /**
     * Each bar sets the shared paint's colour just before its drawRect, replacing the green set in
     * init. All three bars end at y=500, the bottom of the measured height. The first bar is 400
     * pixels tall and the other two are 350.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint!!.color=Color.parseColor("#009A78")
        val r1= Rect(10,100,150,500)
        canvas.drawRect(r1,paint!!)

        paint!!.color=Color.parseColor("#5E6B9D")
        val r2= Rect(170,150,350,500)
        canvas.drawRect(r2,paint!!)

        paint!!.color=Color.parseColor("#AB8C58")
        val r3= Rect(360,150,550,500)
        canvas.drawRect(r3,paint!!)


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(800,500)
    }
}
