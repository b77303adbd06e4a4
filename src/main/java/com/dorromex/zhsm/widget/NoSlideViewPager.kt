/*
 * Returning false from both touch hooks while slidingEnable is false means the pager neither
 * intercepts nor consumes swipes, so they reach its children. With slidingEnable true it behaves
 * as a normal ViewPager.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/*
 * 首页的 ViewPager：slidingEnable 为 false 时不能左右滑动，只能 setCurrentItem 切换
 */
class NoSlideViewPager : ViewPager {

    var slidingEnable = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return slidingEnable && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return slidingEnable && super.onInterceptTouchEvent(ev)
    }
}
