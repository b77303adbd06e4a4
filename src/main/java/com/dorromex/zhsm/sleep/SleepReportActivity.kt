/*
 * Hosts the today and week report fragments in one container. They are added once with tags and
 * switched by showing one and hiding the other, so both keep their state. The index of the visible
 * page is kept in current. While the week page is visible, dispatchTouchEvent hands every touch to
 * the registered MyOnTouchListeners before normal dispatch.
 */
package com.dorromex.zhsm.sleep

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.R

//睡眠报告：今日 / 本周
class SleepReportActivity : AppCompatActivity() {
    var todayFragment: TodayFragment? = null
    var weekFragment: WeekFragment? = null
    /**
     * 0 is the today page and 1 is the week page. It is set by showPage and read by
     * dispatchTouchEvent.
     */
    var current = 0
    /**
     * Duplicates are allowed: a listener registered twice gets each event twice, and one
     * unregister removes only one copy.
     */
    var myOnTouchListeners = ArrayList<MyOnTouchListener>()

    abstract class MyOnTouchListener {
        abstract fun onTouch(ev: MotionEvent): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_report)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // Looking up by tag first reuses the fragments that the FragmentManager restored after
        // recreation, instead of creating new, unattached ones.
        todayFragment = supportFragmentManager.findFragmentByTag("today") as TodayFragment? ?: TodayFragment()
        weekFragment = supportFragmentManager.findFragmentByTag("week") as WeekFragment? ?: WeekFragment()
        // Adding only on a fresh start keeps a second pair of fragments from being stacked on top
        // of the restored pair.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.reportcontainer, todayFragment!!, "today")
                .add(R.id.reportcontainer, weekFragment!!, "week")
                .commit()
        }
        findViewById<TextView>(R.id.tabtoday).setOnClickListener { showPage(0) }
        findViewById<TextView>(R.id.tabweek).setOnClickListener { showPage(1) }
        // The page is not saved, so after recreation the today page is shown again whichever page
        // was open before.
        showPage(0)
    }

    fun showPage(index: Int) {
        current = index
        findViewById<TextView>(R.id.tabtoday).setTextColor(Color.parseColor(if (index == 0) "#489A7E" else "#ffffff"))
        findViewById<TextView>(R.id.tabweek).setTextColor(Color.parseColor(if (index == 1) "#489A7E" else "#ffffff"))
        val transaction = supportFragmentManager.beginTransaction()
        if (index == 0) {
            transaction.show(todayFragment!!).hide(weekFragment!!)
        } else {
            transaction.show(weekFragment!!).hide(todayFragment!!)
        }
        transaction.commit()
    }

    // 本周页的图表左右滑动
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (current == 1) {
            // Iterating over a copy lets a listener unregister itself inside onTouch without a
            // ConcurrentModificationException. The listeners' return values are ignored, and the
            // event always goes on to normal dispatch.
            for (listener in ArrayList(myOnTouchListeners)) {
                listener.onTouch(ev)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun registerMyOnTouchListener(myOnTouchListener: MyOnTouchListener) {
        myOnTouchListeners.add(myOnTouchListener)
    }

    fun unregisterMyOnTouchListener(myOnTouchListener: MyOnTouchListener) {
        myOnTouchListeners.remove(myOnTouchListener)
    }
}
