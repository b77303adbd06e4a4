/*
 * Fetches today's sleep report from the server and fills this fragment's views with it: times,
 * durations, status badges, a four-row timeline and the mood icon. After the report is shown, a
 * `GetMyInfoUtil` call hands a `MyInfo` to `SleepChartFilled`, which turns the report's
 * `sleep_analyse` periods into coloured `[start, end, colour]` segments for the chart.
 * `SleepChartFilled` reads the `todayReport` field, so that field is assigned before `getinfo` is
 * called. The selection listener set in `onActivityCreated` reads those segments back from the
 * chart and labels the chosen bar by matching its colour. Every view update runs through
 * `runOnUiThread` and returns early once the fragment's view is gone.
 */
package com.dorromex.zhsm.sleep

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alibaba.fastjson.JSON
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.my.ShareSleepActivity
import com.dorromex.zhsm.sleep.bean.TodayReport
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.HttpResult
import com.dorromex.zhsm.utils.HttpUtils
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.widget.SleepCartogramView
import okhttp3.FormBody
import java.text.SimpleDateFormat
import java.util.Date

class TodayFragment:Fragment(),View.OnClickListener {

    /**
     * Assigned only when a response is rendered in `getTodayReport`, and read with `!!` by
     * `SleepChartFilled`, so it must be set before `getinfo` is called.
     */
    var todayReport: TodayReport?=null
    var shareDialog: ShareDialog?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_today, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The report request is started before the click and selection listeners are attached; its
        // results are applied later through `runOnUiThread`.
        getTodayReport()
        view!!.findViewById<ImageView>(R.id.share1).setOnClickListener(this);
        view!!.findViewById<ImageView>(R.id.share2).setOnClickListener(this);

        // the segment colour (values[2]) tells the sleep phase of the selected bar
        view!!.findViewById<SleepCartogramView>(R.id.sleepview1).setOnSelectedChanged({
            // `it` indexes the segment list that `SleepChartFilled` passed to `setValues`, so
            // entries 0 and 1 are epoch milliseconds and entry 2 is a colour stored as Long.
            var values = view?.findViewById<SleepCartogramView>(R.id.sleepview1)!!.values.get(it);
            var  format =   SimpleDateFormat("HH:mm");
                // Formats with the device's default time zone; for example, a start of
                // 1700000000000 ms prints as that instant's local HH:mm.
                var s:String= format.format(Date(values[0]!!));
                var s2:String= format.format(Date(values[1]!!));
                // `parseColor` returns an Int with full alpha, which is negative, and `toLong`
                // keeps the sign; `SleepChartFilled` stores colours with the same conversion, so
                // equal colours compare equal. A colour that matches none of the three branches
                // leaves the label unchanged.
                if(values[2]!=null&&Color.parseColor("#AB8C58").toLong()==values!![2]) {
                    view!!.findViewById<TextView>(R.id.sleep_data).text = "清醒\n" + s + "-" + s2;
                }
                else if(values[2]!=null&&Color.parseColor("#5E6B9D").toLong()==values!![2]) {
                    view!!.findViewById<TextView>(R.id.sleep_data).text = "浅睡\n" + s + "-" + s2;
                }
                else if(values[2]!=null&&Color.parseColor("#009A78").toLong()==values!![2]) {
                    view!!.findViewById<TextView>(R.id.sleep_data).text = "深睡\n" + s + "-" + s2;
                }
        })
    }

    /**
     * `share1` does nothing when the user is not logged in, while `share2` posts `true` on the
     * `aliylogin` event. When logged in, both open `ShareSleepActivity`, with `type` set to 1 or
     * 0.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.share1 -> {   if(!MyApp.Companion.instance.isLogin()) {
                return;
            }
                startActivity(Intent(requireContext(),ShareSleepActivity::class.java).putExtra("type",1));

            }
            R.id.share2 -> {
                if(!MyApp.Companion.instance.isLogin()) {
                    LiveEventBus.get<Boolean>("aliylogin").post(true)
                }else {
                    startActivity(Intent(requireContext(),ShareSleepActivity::class.java).putExtra("type",0));
                }
            }


        }
    }






    /**
     * Sends the saved token, or an empty string when none is stored, as a form field; the response
     * body is parsed as an `HttpResult`.
     */
    fun getTodayReport(){
        HttpUtils().request(Url.baseUrl + "api/User/today_sleep_report",
            FormBody.Builder()
                .add("token", Config.sharedpreference!!.getString("token","").toString())
                .build(),
            { it ->
                val result =
                    JSON.parseObject(it, HttpResult::class.java)
                    activity?.runOnUiThread {
                        // The response can arrive after the fragment's view is destroyed, and
                        // every `view!!` below would then throw.
                        if (view == null) return@runOnUiThread
                        // The whole rendering runs only when the data text has no `[]` substring
                        // anywhere; otherwise the views keep their inflated defaults and the chart
                        // callback is never requested.
                        if(!result.data.contains("[]")){
                            todayReport= JSON.parseObject(result.data.toString(), TodayReport::class.java)
                            // When `sleep_time` is empty, the heading is blanked instead of
                            // showing the bare suffix.
                            view!!.findViewById<TextView>(R.id.reportDay).text=if(todayReport!!.sleep_time.length > 0) todayReport!!.sleep_time+" 睡眠记录" else ""
                            view!!.findViewById<TextView>(R.id.stime).text = todayReport!!.start_sleep_time
                            view!!.findViewById<TextView>(R.id.etime).text = todayReport!!.wake_up_time
                            view!!.findViewById<TextView>(R.id.sleeplength).text = todayReport!!.sleep_length
                            view!!.findViewById<TextView>(R.id.dreamlength).text=todayReport!!.wake_dream_length
                            view!!.findViewById<TextView>(R.id.deeplength).text=todayReport!!.deep_sleep_length
                            view!!.findViewById<TextView>(R.id.sleep_all_time).text=todayReport!!.sleep_length
                            view!!.findViewById<TextView>(R.id.sleep_level).text=todayReport!!.sleep_level
                            view!!.findViewById<TextView>(R.id.target_time).text=(todayReport!!.sleep_purpose_hour.toDouble().toInt().toString()+"小时"+todayReport!!.sleep_purpose_minute.toDouble().toInt())+"分"
                            // A flag of 0 gets the red `no_normal_shape` badge, and any other
                            // value gets the green normal one. The same pattern repeats for the
                            // wake, sleep, dream and deep badges below.
                            if(todayReport!!.is_sleep_user_purpose.toDouble().toInt()==0){
                                view!!.findViewById<TextView>(R.id.target_status).setBackgroundResource(R.drawable.no_normal_shape)
                                view!!.findViewById<TextView>(R.id.target_status).text="未达目标"
                                view!!.findViewById<TextView>(R.id.target_status).setTextColor(Color.parseColor("#9D4B57"))
                            }else{
                                view!!.findViewById<TextView>(R.id.target_status).setBackgroundResource(R.drawable.normal_shape)
                                view!!.findViewById<TextView>(R.id.target_status).text="正常"
                                view!!.findViewById<TextView>(R.id.target_status).setTextColor(Color.parseColor("#009A78"))
                            }
                         // `awaken` is split at its first '-': "07:00-07:00" has equal halves and
                         // blanks the field, while "07:00-07:10" is shown whole. A value without
                         // '-' makes `indexOf` return -1, and `substring(0, -1)` then throws.
                         val r=   todayReport!!.awaken.substring(0,todayReport!!.awaken.indexOf("-"))
                            val r2=   todayReport!!.awaken.substring(todayReport!!.awaken.indexOf("-")+1,todayReport!!.awaken.length)
                           if(r!=r2){
                               view!!.findViewById<TextView>(R.id.wake_time).text=todayReport!!.awaken
                           }else{
                               view!!.findViewById<TextView>(R.id.wake_time).text=""
                           }
                            // A flag of 0 shows "未响铃", and any other value shows "已响铃".
                            if(todayReport!!.is_awake.toDouble().toInt()==0){
                                view!!.findViewById<TextView>(R.id.wake_status).setBackgroundResource(R.drawable.no_normal_shape)
                                view!!.findViewById<TextView>(R.id.wake_status).text="未响铃"
                                view!!.findViewById<TextView>(R.id.wake_status).setTextColor(Color.parseColor("#9D4B57"))
                            }else{
                                view!!.findViewById<TextView>(R.id.wake_status).setBackgroundResource(R.drawable.normal_shape)
                                view!!.findViewById<TextView>(R.id.wake_status).text="已响铃"
                                view!!.findViewById<TextView>(R.id.wake_status).setTextColor(Color.parseColor("#009A78"))
                            }
                            // The chart is built in the callback; `todayReport` has already been
                            // assigned above, which `SleepChartFilled` relies on.
                            GetMyInfoUtil().getinfo(SleepChartFilled(this))
                            // one timeline row per phase: fall asleep, light sleep, first deep sleep, awake
                            for (i in 0..3) {
                                // Rows are inflated with a null parent, so the root's XML layout
                                // params are dropped; explicit params are passed to `addView`
                                // instead.
                                val linearView = LayoutInflater.from(context).inflate(
                                    R.layout.time_line_view_layout, null
                                )
                                if (i == 0) {
                                    linearView.findViewById<ImageView>(R.id.lefticon)
                                        .setImageResource(R.mipmap.rssj1)
                                    linearView.findViewById<TextView>(R.id.title)
                                        .setText("入睡时间:")
                                    linearView.findViewById<TextView>(R.id.time)
                                        .setText(todayReport!!.start_sleep_time)
                                }
                                if (i == 1) {
                                    linearView.findViewById<ImageView>(R.id.lefticon)
                                        .setImageResource(R.mipmap.jrsm1)
                                    linearView.findViewById<TextView>(R.id.title)
                                        .setText("进入睡眠:")
                                    linearView.findViewById<TextView>(R.id.time)
                                        .setText(todayReport!!.light_sleep_time)
                                }
                                if (i == 2) {
                                    linearView.findViewById<ImageView>(R.id.lefticon)
                                        .setImageResource(R.mipmap.sdsm1)
                                    linearView.findViewById<TextView>(R.id.title)
                                        .setText("第一次进入深睡:")
                                    linearView.findViewById<TextView>(R.id.time)
                                        .setText(todayReport!!.deep_sleep_time)
                                }
                                if (i == 3) {
                                    linearView.findViewById<ImageView>(R.id.lefticon)
                                        .setImageResource(R.mipmap.qxzt1)
                                    linearView.findViewById<TextView>(R.id.title)
                                        .setText("清醒状态：")
                                    linearView.findViewById<TextView>(R.id.time)
                                        .setText(todayReport!!.wake_up_time)
                                }
                                // Width wraps its content and the height is a fixed 98 pixels, not
                                // dp, so the row height changes with screen density.
                                val lp = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    98
                                )

                                // Rows are appended to `lltime` without clearing it first, and
                                // they come after the four icon/title/time pairs set above.
                                view!!.findViewById<LinearLayout>(R.id.lltime).addView(
                                    linearView,
                                    lp); }


                            // System-goal flag: 0 means "不足", shown in a darker red than the
                            // user-goal badge.
                            if(todayReport!!.is_sleep_sys_purpose.toDouble().toInt()==0){
                                view!!.findViewById<TextView>(R.id.sleep_status).setBackgroundResource(R.drawable.no_normal_shape)
                                view!!.findViewById<TextView>(R.id.sleep_status).text="不足"
                                view!!.findViewById<TextView>(R.id.sleep_status).setTextColor(Color.parseColor("#C1525A"))
                            }else{
                                view!!.findViewById<TextView>(R.id.sleep_status).setBackgroundResource(R.drawable.normal_shape)
                                view!!.findViewById<TextView>(R.id.sleep_status).text="正常"
                                view!!.findViewById<TextView>(R.id.sleep_status).setTextColor(Color.parseColor("#009A78"))
                            }
                            // For the dream flag, 0 is rendered as "过长" rather than "不足".
                            if(todayReport!!.is_wake_dream_sleep_purpose.toDouble().toInt()==0){
                                view!!.findViewById<TextView>(R.id.dream_status).setBackgroundResource(R.drawable.no_normal_shape)
                                view!!.findViewById<TextView>(R.id.dream_status).text="过长"
                                view!!.findViewById<TextView>(R.id.dream_status).setTextColor(Color.parseColor("#C1525A"))
                            }else{
                                view!!.findViewById<TextView>(R.id.dream_status).setBackgroundResource(R.drawable.normal_shape)
                                view!!.findViewById<TextView>(R.id.dream_status).text="正常"
                                view!!.findViewById<TextView>(R.id.dream_status).setTextColor(Color.parseColor("#009A78"))
                            }
                            if(todayReport!!.is_deep_sleep_purpose.toDouble().toInt()==0){
                                view!!.findViewById<TextView>(R.id.deep_status).setBackgroundResource(R.drawable.no_normal_shape)
                                view!!.findViewById<TextView>(R.id.deep_status).text="不足"
                                view!!.findViewById<TextView>(R.id.deep_status).setTextColor(Color.parseColor("#C1525A"))
                            }else{
                                view!!.findViewById<TextView>(R.id.deep_status).setBackgroundResource(R.drawable.normal_shape)
                                view!!.findViewById<TextView>(R.id.deep_status).text="正常"
                                view!!.findViewById<TextView>(R.id.deep_status).setTextColor(Color.parseColor("#009A78"))
                            }
                            // The mood checks come last, so every view above is filled even when
                            // there is no mood to show.
                            if(todayReport!!.sleep_mood.isNullOrEmpty()){
                                return@runOnUiThread;
                            }
                            if(todayReport!!.sleep_mood.toInt()<1){
                                return@runOnUiThread;
                            }


                            ((view!!.findViewById<GridLayout>(R.id.moodsview).getChildAt(todayReport!!.sleep_mood.toDouble().toInt()-1)as LinearLayout).getChildAt(0) as ImageView).alpha=1.0f

                        }
                    }
            })


    }

    /**
     * Used as the `(MyInfo) -> Unit` callback for `getinfo`. It builds chart segments from the
     * fragment's current report and pushes them to the chart on the UI thread.
     */
    internal class SleepChartFilled(private val fragment: TodayFragment) : (MyInfo) -> Unit {
        override fun invoke(it: MyInfo) {
            // each entry is [start millis, end millis, color]
            val slist = java.util.ArrayList<Array<Long>>()
            // Second-based cursor for where the current period starts; it begins at the user's
            // `start_sleep_timestamp`, and everything is multiplied by 1000 to get milliseconds.
            var l = it.start_sleep_timestamp.toLong()
            val size = fragment.todayReport!!.sleep_analyse.size
            if (size > 0) {
                for (i in 0 until size) {
                    val analyse = fragment.todayReport!!.sleep_analyse[i]
                    // The phase durations are in seconds, in the fixed order awake, light, deep,
                    // dream, and the segment maths below indexes by that order.
                    val list = ArrayList<String>()
                    list.add(analyse.wake_up_time)
                    list.add(analyse.light_sleep_time)
                    list.add(analyse.deep_sleep_time)
                    list.add(analyse.dream_time)

                    // The four segments lie end to end. With l=1700000000 and durations 60, 1200,
                    // 900 and 300, awake ends at 1700000060000, light at 1700001260000, deep at
                    // 1700002160000 and dream at 1700002460000. Each duration times 1000 is
                    // computed as an Int, so it overflows beyond 2147483 seconds.
                    val awakeSegment = arrayOf(
                        (l * 1000),
                        (list[0].toDouble().toInt() * 1000 + (l * 1000)),
                        Color.parseColor("#AB8C58").toLong()
                    )
                    val lightSegment = arrayOf(
                        ((l * 1000) + list[0].toDouble().toInt() * 1000),
                        ((l * 1000) + list[0].toDouble().toInt() * 1000 + list[1].toDouble()
                            .toInt() * 1000),
                        Color.parseColor("#5E6B9D").toLong()
                    )
                    val deepSegment = arrayOf(
                        ((l * 1000) + list[0].toDouble()
                            .toInt() * 1000 + list[1].toDouble().toInt() * 1000),
                        ((l * 1000) + list[0].toDouble()
                            .toInt() * 1000 + list[1].toDouble().toInt() * 1000 + list[2].toDouble()
                            .toInt() * 1000),
                        Color.parseColor("#009A78").toLong()
                    )
                    // Dream uses the light-sleep colour, so the chart draws dream time as light
                    // sleep, and the selection listener labels it "浅睡".
                    val dreamSegment = arrayOf(
                        ((l * 1000) + list[0].toDouble()
                            .toInt() * 1000 + list[1].toDouble().toInt() * 1000 + list[2].toDouble()
                            .toInt() * 1000),
                        ((l * 1000) + list[0].toDouble()
                            .toInt() * 1000 + list[1].toDouble().toInt() * 1000 + list[2].toDouble()
                            .toInt() * 1000 + list[3].toDouble().toInt() * 1000),
                        Color.parseColor("#5E6B9D").toLong()
                    )
                    slist.add(awakeSegment)
                    slist.add(lightSegment)
                    slist.add(deepSegment)
                    slist.add(dreamSegment)

                    Log.e(
                        "--color", Color.parseColor("#AB8C58").toLong()
                            .toString() + " " + Color.parseColor("#5E6B9D")
                            .toLong() + " " + Color.parseColor("#009A78").toLong()
                    )
                    // The next period starts `period_time` seconds after this one, whatever the
                    // four phases add up to. For example, with period_time 3600, the next period
                    // starts at 1700003600 even though the phases above end at 1700002460.
                    l += analyse.period_time.toDouble().toInt()//代表当前睡眠时间在今天中位置
                }
            }
            fragment.activity?.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                val count = slist.size
                // With no periods, the placeholder image is shown and the chart is hidden.
                // Otherwise the chart receives the list that its selection listener later reads
                // back through `values`.
                if (count > 0) {
                    fragment.view!!.findViewById<ImageView>(R.id.nodata).visibility = View.INVISIBLE
                    fragment.view!!.findViewById<SleepCartogramView>(R.id.sleepview1).visibility = View.VISIBLE
                    fragment.view!!.findViewById<SleepCartogramView>(R.id.sleepview1)
                        .setValues(slist)
                } else {
                    fragment.view!!.findViewById<ImageView>(R.id.nodata).visibility = View.VISIBLE
                    fragment.view!!.findViewById<SleepCartogramView>(R.id.sleepview1).visibility =
                        View.INVISIBLE

                }
            }
        }

    }
}
