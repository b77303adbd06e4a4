/*
 * Hosts the app's three-tab main screen and links it to the music service, shared bus events and a
 * device-ID login. On first launch a consent dialog gates setup. Agreeing stores a flag, then
 * initialises the analytics, social, toast and event-bus libraries and registers the
 * accelerometer. Returning users go straight to sensor registration. The activity then binds
 * PlayMusicService, builds a pager switched by bottom tab buttons, and observes bus keys that
 * toggle sleep monitoring, refresh the music progress bar and show report dialogs. While
 * monitoring is on, accelerometer readings past a threshold stamp the current time into shared
 * preferences. onDestroy unregisters the sensor and unbinds the service.
 */
package com.dorromex.zhsm

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import com.alibaba.fastjson.JSON
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.social.entity.platform.CommPlatConfigBean
import com.dorromex.zhsm.MyApp.Companion.instance
import com.dorromex.zhsm.base.BaseActivity
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.AgreeDialog
import com.dorromex.zhsm.dialog.BackServiceAgreeDialog
import com.dorromex.zhsm.dialog.ReportDialog
import com.dorromex.zhsm.home.HomeFragment
import com.dorromex.zhsm.my.MyFragment
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.sleep.LockActivity
import com.dorromex.zhsm.sleep.SleepFragment
import com.dorromex.zhsm.sleep.SleepReportActivity
import com.dorromex.zhsm.utils.InitHelpler
import com.dorromex.zhsm.utils.OpenMobileDataUtils
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.dorromex.zhsm.utils.Util
import com.rxjava.rxlife.life
import com.tencent.tauth.Tencent
import com.umeng.commonsdk.UMConfigure
import java.text.SimpleDateFormat
import java.util.UUID
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_main.*
import rxhttp.RxHttp

class MainActivity : BaseActivity(), SensorEventListener, View.OnClickListener {
    /**
     * Kept as a field so the agree and decline callbacks can dismiss the same dialog instance.
     */
    var agreeDialog: AgreeDialog? = null
    /**
     * Stays null until consent exists, so onDestroy must reach it through a safe call.
     */
    var sensorManager: SensorManager? = null

    /**
     * Starts true, so readings are ignored until a "StopMonitor" event posts a non-true value.
     */
    var stopMonitor: Boolean = true

    var myintent: Intent? = null
    /**
     * Binder handed over in MyConnection.onServiceConnected; it is null until the asynchronous
     * bind completes, which is why the music bar click checks it.
     */
    var controller: PlayMusicService.Finder? = null
    var count = 0
    var count1 = 0f
    var sensor: Sensor? = null

    var myConnection: MyConnection? = null

    override fun onStart() {
        super.onStart()
    }

    /**
     * Order matters: index 0 is home, 1 sleep and 2 my. The tab clicks use these indexes, and
     * onActivityResult casts fragments[2] to MyFragment.
     */
    var fragments: ArrayList<Fragment> = arrayListOf(HomeFragment(), SleepFragment(), MyFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Added before super.onCreate and setContentView, so the layout is drawn under a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        //隐私政策弹窗
        if (!Config.sharedpreference!!.getBoolean("agree_private", false)) {
            agreeDialog = AgreeDialog(this)
            agreeDialog!!.show()
            agreeDialog!!.setAgreeClick {
                // commit writes synchronously, so the consent is persisted before the follow-up
                // dialog appears.
                Config.editor!!.putBoolean("agree_private", true).commit()
                agreeDialog!!.dismiss()
                val backServiceAgreeDialog = BackServiceAgreeDialog(this)
                backServiceAgreeDialog.show()
                backServiceAgreeDialog.findViewById<TextView>(R.id.agree1).setOnClickListener {
                    // Both buttons request the same permissions with request code 0. Only the
                    // agree button also opens the auto-start settings screen through Util.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            "com.android.alarm.permission.SET_ALARM"
                        ), 0);
                    Util.startToAutoStartSetting(this)
                    backServiceAgreeDialog.dismiss()
                }
                backServiceAgreeDialog.findViewById<TextView>(R.id.noagree1).setOnClickListener {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            "com.android.alarm.permission.SET_ALARM"
                        ), 0);
                    backServiceAgreeDialog.dismiss()
                }
                //友盟初始化
                UMConfigure.init(
                    applicationContext,
                    "YOUR_UMENG_APP_KEY",
                    "Umeng",
                    UMConfigure.DEVICE_TYPE_PHONE,
                    ""
                )
                UMConfigure.setLogEnabled(false);//关闭日志
                Social.init(
                    applicationContext,
                    CommPlatConfigBean(PlatformType.WEIXIN, "YOUR_WECHAT_APP_ID"),
                    CommPlatConfigBean(PlatformType.QQ, "YOUR_QQ_APP_ID")
                )
                InitHelpler.init()
                ToastUtils.init(application)
                LiveEventBus.config()
                    .autoClear(true)
                    .lifecycleObserverAlwaysActive(true);
                OpenMobileDataUtils().setMobileDataStatus(this, true)
                sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                // Same registration as in the returning-user branch. SENSOR_DELAY_FASTEST delivers
                // readings as often as the hardware allows, each to onSensorChanged.
                sensorManager!!.registerListener(
                    this,
                    sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_FASTEST
                )
            }
            agreeDialog!!.setNoAgreeClick {
                // Declining stores false and finishes the activity, so the consent dialog appears
                // again on the next launch.
                Config.editor!!.putBoolean("agree_private", false).commit()
                agreeDialog!!.dismiss()
                this@MainActivity.finish()
            }
        } else {
            OpenMobileDataUtils().setMobileDataStatus(this, true)
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager!!.registerListener(
                this,
                sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST
            )
        }
        myintent = Intent(this, PlayMusicService::class.java)
        myConnection = MyConnection()
        // BIND_AUTO_CREATE starts the service if it is not running. controller is filled in later
        // by the MyConnection callback.
        bindService(myintent!!, myConnection!!, Context.BIND_AUTO_CREATE);
        pager.slidingEnable = false
        pager.adapter = object :
            FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        // With three pages, a limit of 2 keeps every fragment alive while any tab is shown.
        pager.offscreenPageLimit = 2
        pager.setCurrentItem(0, false)
        homehint.setTextColor(Color.parseColor("#489A7E"))

        // Each tab handler resets all three icons and hint colours, highlighting only its own tab
        // in #489A7E.
        home.setOnClickListener {
            home_.setImageResource(R.mipmap.home_icon)
            sleep_.setImageResource(R.mipmap.sleep_icon_n)
            my_.setImageResource(R.mipmap.my_icon_n)
            homehint.setTextColor(Color.parseColor("#489A7E"))
            sleephint.setTextColor(Color.parseColor("#ffffff"))
            myhint.setTextColor(Color.parseColor("#ffffff"))
            pager.setCurrentItem(0, false)

        }
        sleep.setOnClickListener {
            // When not logged in, the handler posts true on "aliylogin" and leaves the page and
            // highlight unchanged.
            if (!instance.isLogin()) {
                LiveEventBus.get<Boolean>("aliylogin").post(true)
            } else {
                pager.setCurrentItem(1, false)
                home_.setImageResource(R.mipmap.home_icon_n)
                sleep_.setImageResource(R.mipmap.sleep_s)
                my_.setImageResource(R.mipmap.my_icon_n)
                homehint.setTextColor(Color.parseColor("#ffffff"))
                sleephint.setTextColor(Color.parseColor("#489A7E"))
                myhint.setTextColor(Color.parseColor("#ffffff"))

            }


        }
        my.setOnClickListener {
            home_.setImageResource(R.mipmap.home_icon_n)
            sleep_.setImageResource(R.mipmap.sleep_icon)
            my_.setImageResource(R.mipmap.my_s)
            homehint.setTextColor(Color.parseColor("#ffffff"))
            sleephint.setTextColor(Color.parseColor("#ffffff"))
            myhint.setTextColor(Color.parseColor("#489A7E"))
            pager.setCurrentItem(2, false)
        }
        LiveEventBus.get<Boolean>("StopMonitor").observe(this, Observer {
            // Comparing with true maps a null payload to false, which turns monitoring on.
            stopMonitor = it == true
        })


        LiveEventBus.get<Map<String, Int>>("mpro").observe(this, Observer {
            // The map must carry "current" and "all"; a missing key throws at the !! unwrap. For
            // example, {current=30, all=120} calls refreshPro(30, 120).
            val current = it!!["current"]
            val all = it["all"]
            musicpro.refreshPro(current!!, all!!)
        })

        LiveEventBus.get<Boolean>("done").observe(this, Observer {
            // Only a true payload shows the dialog. Close and decline just dismiss it, while
            // submit also opens SleepReportActivity.
            if (it) {
                var reportDialog = ReportDialog(this)
                reportDialog.show()
                reportDialog.findViewById<ImageView>(R.id.close1).setOnClickListener {
                    reportDialog.dismiss()
                }
                reportDialog.findViewById<TextView>(R.id.noagree).setOnClickListener {
                    reportDialog.dismiss()
                }
                reportDialog.findViewById<TextView>(R.id.submit).setOnClickListener {
                    startActivity(Intent(this, SleepReportActivity::class.java))
                    reportDialog.dismiss()
                }
            }

        })
        LiveEventBus.get<Boolean>("notenough").observe(this, Observer {
            if (it) {
                // Reuses the report dialog as a one-button notice: it hides the middle and decline
                // views, replaces the content and submit text, and makes both close and submit
                // simply dismiss.
                var reportDialog = ReportDialog(this)
                reportDialog.show()
                reportDialog.findViewById<TextView>(R.id.content).setText("您的睡眠时长不足30分钟,无法生成报告")
                reportDialog.findViewById<View>(R.id.middle).visibility = View.GONE
                reportDialog.findViewById<TextView>(R.id.noagree).visibility = View.GONE
                reportDialog.findViewById<TextView>(R.id.submit).text = "我知道了"
                reportDialog.findViewById<ImageView>(R.id.close1).setOnClickListener {
                    reportDialog.dismiss()
                }
                reportDialog.findViewById<TextView>(R.id.submit).setOnClickListener {
                    reportDialog.dismiss()
                }
            }

        })

        musicpro.setOnClickListener {
            // The player opens only when the service is bound and reports it is playing; otherwise
            // the same toast is shown.
            if (controller != null) {
                if (controller!!.getPlayStatus()) {
                    startActivity(
                        Intent(this, PlayMusicActivity::class.java)
                            .putExtra("type", 3)
                    )
                } else {
                    Toast.makeText(this, "暂无播放音乐", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "暂无播放音乐", Toast.LENGTH_SHORT).show()
            }
        }

        // A non-empty sleep dictionary at startup opens LockActivity straight away.
        var sleepDic = instance.getSleepDic()

        if (sleepDic != null && sleepDic.isNotEmpty()) {
            var bundle = Bundle();
            val fmt = SimpleDateFormat("HH:mm")
            val d: String =
                fmt.format(sleepDic.get("wake_up_time")!!.toLong() * 1000L)
            // Splitting "07:30" gives hour "07" and minute "30".
            bundle.putString("hour", d.substringBefore(":"))
            bundle.putString("minute", d.substringAfter(":"))
            bundle.putString("awaken", instance.user_2.awaken)
            startActivity(Intent(this, LockActivity::class.java).putExtras(bundle))
        }

        //无设备ID时先生成并保存，然后游客登录
        var uid = Config.sharedpreference!!.getString("device_id", "")
        // getString returns a nullable value, so both null and empty mean no ID has been stored
        // yet. The random UUID is persisted, so later launches reuse it.
        if (uid == null || uid.isEmpty()) {
            var id = UUID.randomUUID().toString()
            Config.editor!!.putString("device_id", id).commit()
            equipmentlogin(id)
        } else {
            equipmentlogin(Config.sharedpreference!!.getString("device_id", "").toString())
        }

        // The battery-optimisation exemption request runs on every launch. If no activity can
        // handle the intent, the exception is caught and printed, so startup continues.
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + packageName)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onClick(v: View?) {
    }

    override fun onDestroy() {
        // Unregistering comes first. The !! on myConnection holds whenever onCreate reached the
        // bindService call.
        sensorManager?.unregisterListener(this)
        unbindService(myConnection!!)
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event!!.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            if (stopMonitor == false) {
                // The threshold is more than 2 on x or y, or z more than 2 away from 9.8. A flat
                // reading of (0.1, 0.2, 9.7) stores nothing, while (2.5, 0, 9.8) overwrites
                // "PreSleepTime" with the current time. The preference therefore holds the latest
                // movement time.
                if (abs(event.values[0]) > 2.0 || abs(event.values[1]) > 2.0 || abs(event.values[2] - 9.8) > 2.0) {
                    Config.editor!!.putLong("PreSleepTime", System.currentTimeMillis()).commit()
                }
            }
        }
        runOnUiThread {

        }

    }


    inner class MyConnection() : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires PlayMusicService to return a Finder binder; any other binder type
            // throws ClassCastException.
            controller = service as PlayMusicService.Finder
            controller!!.shownotice(false)


        }

        override fun onServiceDisconnected(name: ComponentName?) {
            unbindService(myConnection!!)
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        (fragments[2] as MyFragment).iUiListener?.let {
            Tencent.onActivityResultData(
                requestCode,
                resultCode,
                data,
                it
            )
        }
        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    fun equipmentlogin(deviceid: String) {
        // The device ID is posted as the "equipment" form field. The response is logged as JSON,
        // and errors are swallowed by the empty handler. life(this) ties the subscription to this
        // activity's lifecycle.
        RxHttp.postForm("api/Login/equipment_login")
            .add("equipment", deviceid)
            .asClass(Response::class.java)
            .life(this)
            .subscribe({
                Log.e("--youke", JSON.toJSONString(it))
            }, {
            })
    }

    private fun initState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

    }
}
