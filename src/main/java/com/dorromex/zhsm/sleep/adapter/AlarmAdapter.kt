/*
 * Feeds a RecyclerView with alarm rows and, while fewer than maxSize alarms exist, one trailing
 * add row. getItemCount sets showadd, getItemViewType reads it to give type 2 to the position just
 * past the list, and onCreateViewHolder turns type 1 into AlarmHolder and any other type into
 * AddHolder. Binding an alarm row moves two LoopView wheels to the stored hour and minute and
 * wires clicks and wheel changes to the four listener interfaces. It also shows the time left
 * until the alarm through setLeftTime and SleepTimeHint.
 */
package com.dorromex.zhsm.sleep.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorromex.zhsm.R
import com.dorromex.zhsm.sleep.bean.Alarm
import com.dorromex.zhsm.widget.AlarmWheelView
import com.dorromex.zhsm.widget.CircleWheel
import com.dorromex.zhsm.widget.WheelView
import com.dorromex.zhsm.widget.loopview.LoopView
import com.dorromex.zhsm.widget.loopview.OnItemSelectedListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Each listener is dereferenced with !!, so its setter must be called before a row is bound or
 * clicked.
 */
class AlarmAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var list:ArrayList<Alarm>
    var context:Context
    var  addAlarmlistener:AddAlarmListener? = null
    var  startSleepListener:StartSleepListener? = null
    var showxinQingListener:ShowXinQingListener? = null
    var hoursecondListener:HourSecondListener? = null
    var type = 2
    /**
     * Written by getItemCount and read by getItemViewType, so the view type depends on the count
     * computed last.
     */
    var showadd = 1
    /**
     * Shared by all rows and overwritten on every bind: 1 when the alarm has no id, 2 when it has
     * one.
     */
    var starttype = 1
    /**
     * With 5 alarms the count is 5 and there is no add row; with 3 alarms the count is 4.
     */
    var maxSize =5

    init {
        list = ArrayList()
        this.context = context
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.sleep_alarm_layout, parent, false)
        val view1 = LayoutInflater.from(context).inflate(R.layout.add_alarm_hint_layout, parent, false)
       // Type 1 gets the alarm layout; every other type gets the add hint layout.
       if (viewType==1){
        return AlarmHolder(view)
    }else{
        return AddHolder(view1)
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AddHolder -> {
                holder.add.setOnClickListener {
                    addAlarmlistener!!.add()
                }
            }
            is AlarmHolder -> {
                // Safe to index because getItemViewType returns 1 only for positions below
                // list.size.
                val bean = list.get(position)
                val id = bean.id
                if (id.isNullOrEmpty()){
                    holder.start.text = "添加闹钟"
                    starttype = 1
                }else{
                    holder.start.text = "开启睡眠"
                    starttype = 2
                }
                val hour = bean.clock_hour
                val minute = bean.clock_minute
                Log.e("--shijian",hour +" " +minute)

                // return@mapIndexed only ends the current lambda call, so the scan goes on, but
                // the hour strings are unique, so at most one index matches. If nothing matches,
                // the wheel keeps its earlier position.
                holder.hours.mapIndexed { index, s ->
                    if (bean.clock_hour == s){
                        holder.loopviewHour.setCurrentPosition(index)
                        return@mapIndexed
                    }
                }

                // Minutes are matched only on 5-minute steps, so a stored "07" leaves the wheel
                // where it was.
                holder.seconds.mapIndexed { index, s ->
                    if (bean.clock_minute == s){
                        holder.loopviewMinues.setCurrentPosition(index)
                        return@mapIndexed
                    }
                }
                // An empty or "0" mood shows the default label. Otherwise the string is looked up
                // as a key of moodList, so "3" shows the third mood.
                holder.toxinqing.text = if (!bean.sleep_mood.isNullOrEmpty()&&bean.sleep_mood.toInt()!=0) holder.moodList.get(bean.sleep_mood) else "睡前心情"
                //        小时调节listener
                holder.loopviewHour.setListener(object : OnItemSelectedListener {
                    override fun onItemSelected(index: Int) {
                        Log.e("--s",index.toString())
                        // Type 1 marks an hour change. The minute sent is the one captured when
                        // the row was bound.
                        hoursecondListener!!.set(bean.id,holder.hours.get(index),minute,1,position)
                    }
                })
                //        分钟调节listener
                holder.loopviewMinues.setListener(object : OnItemSelectedListener {
                    override fun onItemSelected(index: Int) {
                        Log.e("--s",index.toString())
                        // Type 2 marks a minute change and sends the hour captured at bind time.
                        hoursecondListener!!.set(bean.id,hour,holder.seconds.get(index),2,position)
                    }
                })
                holder.toxinqing.setOnClickListener {
                    showxinQingListener!!.show(bean.id)
                }
                // Copied into a local value because the starttype field is overwritten by later
                // binds. The click then reports this row's value.
                val rowStartType = starttype
                holder.start.setOnClickListener {
                    startSleepListener!!.start(position,hour,minute,rowStartType)
                }

                // The hint is computed once per bind and is not refreshed as time passes.
                if (!bean.clock_hour.isNullOrEmpty()&&!bean.clock_minute.isNullOrEmpty()){
                    setLeftTime(bean.clock_hour,bean.clock_minute,SleepTimeHint(holder))
                }
                if (!bean.clock_hour.isNullOrEmpty()&&!bean.clock_minute.isNullOrEmpty()){
                    setLeftTime(bean.clock_hour,bean.clock_minute,SleepTimeHint(holder))
                }
            }

        }
    }

    override fun getItemCount(): Int {
        // Here showadd is 0, so no add row is counted and getItemViewType never returns 2.
        if (list.size>=maxSize){
            showadd = 0
            return list.size
        }
        showadd = 1
        return (list.size+1)
    }

    override fun getItemViewType(position: Int): Int {
        var typea = 1
        if (showadd == 1 ){
            if (position == list.size)
                typea= 2
        }

        // Example: with 3 alarms and showadd 1, positions 0 to 2 give 1 and position 3 gives 2.
        return if (position>list.size-1){ typea} else  {
            1}
    }
    fun add(ds:java.util.ArrayList<Alarm>){
        list.addAll(ds)
        // The start index is the old size. For example, 2 existing rows plus 3 new ones insert at
        // index 2 with a count of 3.
        this.notifyItemRangeInserted(list.size - ds.size,ds.size)
    }
    fun clear(){
        list.clear()
        notifyDataSetChanged()
    }
    fun setAddalarmListener(addAlarmListener : AddAlarmListener){
        this.addAlarmlistener = addAlarmListener
    }
    fun setStartsleepListener(startSleepListener : StartSleepListener){
        this.startSleepListener = startSleepListener
    }
    fun setShowXinQingListener(showXinQingListener : ShowXinQingListener){
        this.showxinQingListener = showXinQingListener
    }

    fun setHourSecondListener(hourSecondListener : HourSecondListener){
        this.hoursecondListener = hourSecondListener
    }

    /**
     * One alarm row with an hour wheel, a minute wheel, a mood label, a start button and a
     * time-left hint.
     */
    class AlarmHolder(view: View):RecyclerView.ViewHolder(view){
        var hourlist = view.findViewById<AlarmWheelView>(R.id.hourlist)
        var hourciclelist = view.findViewById<CircleWheel>(R.id.circlewheel)
        var secondlist = view.findViewById<AlarmWheelView>(R.id.secondlist)
        var toxinqing = view.findViewById<TextView>(R.id.toxinqing)
        var start = view.findViewById<Button>(R.id.start)
        var timehint = view.findViewById<TextView>(R.id.timehint)
        var loopviewHour = view.findViewById<LoopView>(R.id.loopview_hour)
        var loopviewMinues = view.findViewById<LoopView>(R.id.loopview_minues)

        var hourDatas = ArrayList<String>()
        var secondDatas = ArrayList<String>()
        var h = ""
        /**
         * Twenty-four zero-padded hours whose indexes line up with the hour wheel items.
         */
        var hours = arrayListOf<String>("00","01","02","03","04","05","06","07","08","09","10","11","12","13","14",
                "15","16","17","18","19","20","21","22","23")

        /**
         * Minutes in steps of 5, twelve entries, despite the name.
         */
        var seconds = arrayListOf<String>("00","05","10","15","20","25",
                "30","35","40","45","50","55")
        /**
         * Keys are the string codes stored in sleep_mood.
         */
        var moodList = mapOf("1" to "开心",
                "2" to "平淡",
                "3" to "低落",
                "4" to "惊喜",
                "5" to "孤独",
                "6" to "疲惫",
                "7" to "压力过大",
                "8" to "焦虑"
        )
        init {
            // Items are set once per holder. Binding only moves the current positions.
            loopviewHour.setItems(hours)
            loopviewMinues.setCurrentPosition(8)
            loopviewMinues.setItems(seconds)
            loopviewMinues.setCurrentPosition(0)

        }
    }
    /**
     * The bind code uses only the add button.
     */
    class AddHolder(view: View):RecyclerView.ViewHolder(view){
        var add = view.findViewById<Button>(R.id.add)
        var llalarm = view.findViewById<LinearLayout>(R.id.llalarm)
        var llhint = view.findViewById<LinearLayout>(R.id.llhint)
        var toxinqing = view.findViewById<TextView>(R.id.toxinqing)
        var hourlist = view.findViewById<WheelView>(R.id.hourlist)
        var secondlist = view.findViewById<WheelView>(R.id.secondlist)
    }
    /**
     * Works out the time until the next hh:mm on a GMT+8 calendar and passes text of the form
     * hours, hour label, minutes, minute label to listener.
     */
    fun setLeftTime(hour:String,second:String,listener:(String)->Unit){
        val curTime = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val da = curTime.format(Date(System.currentTimeMillis()))
        val calendar = Calendar.getInstance()
        calendar.timeZone= TimeZone.getTimeZone("GMT+8")
        // The date, seconds and milliseconds stay at the current moment. Only the hour and minute
        // are replaced.
        calendar[Calendar.HOUR_OF_DAY] = hour.toInt()
        calendar[Calendar.MINUTE] = second.toInt()
        val timeInMillis = calendar.timeInMillis
//        判断时间是否为第二天同一时间 第二天时间都大于当前时间
        if (System.currentTimeMillis()>timeInMillis){
            // If today's hh:mm has already passed, the target moves to tomorrow. Example: it is
            // 22:40 and the alarm is 06:30, so the target becomes tomorrow at 06:30.
            calendar.add(Calendar.DAY_OF_MONTH,1)
        }

        // Formatting and parsing both times with the same pattern cuts them to whole minutes
        // before subtracting.
        val alsoTime = curTime.parse(curTime.format(calendar.time))
        val sysTime = curTime.parse(da);
        val curlong = alsoTime.time-sysTime.time
        val day = curlong/(1000*60*60*24)
        // Continuing the example, the difference is 470 minutes, which gives day 0, hour 7 and
        // minute 50.
        val hour = curlong/(1000*60*60)-day*24
        val min = curlong/(1000*60)-day*24*60-hour*60
        listener(hour.toString()+"小时"+min.toString()+"分")
        Log.e("--换算",hour.toString()+"小时"+min.toString()+"分")

    }
    fun updateHint(h:String){

    }

    interface AddAlarmListener{
        fun add();
    }
    interface StartSleepListener{
        /**
         * type is the row's value at bind time: 1 when the alarm has no id, 2 when it has one.
         */
        fun start(position:Int,hour:String,second:String,type:Int);
    }
    interface ShowXinQingListener{
        fun show(id:String);
    }
    interface HourSecondListener{
        /**
         * type is 1 for an hour wheel change and 2 for a minute wheel change. position is the
         * adapter position at bind time.
         */
        fun set(id:String,hour:String,second:String,type:Int,position:Int)
    }

    /**
     * Callback for setLeftTime that writes the hint with a fixed prefix. It casts holder to
     * AlarmHolder, so only an AlarmHolder may be passed in.
     */
    internal class SleepTimeHint(private val holder: RecyclerView.ViewHolder) :
        (String) -> Unit {
        override fun invoke(it: String) {
            (holder as AlarmAdapter.AlarmHolder).timehint.text = "睡眠时间："+it
        }
    }
}
