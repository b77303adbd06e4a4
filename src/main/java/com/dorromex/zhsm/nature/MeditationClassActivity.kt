/*
 * Shows one course's detail screen. It binds to PlayMusicService for playback state, loads the
 * course and its audio list by the "pid" extra, fills the header views and the chapter adapter,
 * and routes chapter taps and the action button to playback, VIP purchase, a login event or a
 * share-to-unlock flow. A successful share is reported through saveshare, which marks that chapter
 * as an audition and then refreshinfo reloads and stores the user profile. The service binder kept
 * in controller marks which chapter is playing; it stays null until onServiceConnected runs, so
 * every read of it is behind a null check or a safe call. Progress events on the "mpro" bus
 * channel drive the top-bar progress view.
 */
package com.dorromex.zhsm.nature

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.nature.adapter.MeditationClassAdapter
import com.dorromex.zhsm.nature.bean.ClassInfo
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.HttpResult
import com.dorromex.zhsm.utils.HttpUtils
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity
import com.dorromex.zhsm.widget.PlayProgressView
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicReference
import okhttp3.FormBody
import rxhttp.RxHttp

class MeditationClassActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate right after getClassInfo is started. Its list is what onResume and
     * saveshare index by chapter position.
     */
    var meditationClassAdapter: MeditationClassAdapter? = null
    /**
     * Binder handed over in onServiceConnected. Binding is asynchronous, so this is null at first
     * and is only read through safe calls or after a null check.
     */
    var controller: PlayMusicService.Finder? = null
    /**
     * The same connection object must be passed to unbindService in onDestroy and
     * onServiceDisconnected as was passed to bindService.
     */
    var myConnection: MyConnection? = null
    var myintent: Intent? = null
    /**
     * Course detail parsed in getClassInfo; null until that request returns status 1. The
     * start-learning branch of the ktvip click reads its audio list.
     */
    var classInfo: ClassInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on, hence the version check. It is added
        // before setContentView so the window is set up before the content is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meditation_class)
        myintent = Intent(this, PlayMusicService::class.java)
        myConnection = MyConnection()
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
        // MyConnection, so controller is still null for the rest of onCreate.
        this.bindService(myintent, myConnection!!, Context.BIND_AUTO_CREATE)
        // Both dialogs are built once here. The share paths below reassign their button listeners
        // each time they are shown, so only the most recent listeners apply.
        kaiTongVipDialog = KaiTongVipDialog(this)
        shareDialog = ShareDialog(this)
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // A missing "pid" extra becomes the text "null" through toString() and is sent as is,
        // instead of failing here.
        getClassInfo(intent.getStringExtra("pid").toString())
        findViewById<RecyclerView>(R.id.chapterlist).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        meditationClassAdapter = MeditationClassAdapter(this)
        findViewById<RecyclerView>(R.id.chapterlist).adapter = meditationClassAdapter
        meditationClassAdapter!!.setOnItemClickListener(object : MeditationClassAdapter.ItemClickListener {
            // Fetches the current user first. For a VIP user the share is recorded right away with
            // the adapter-supplied id and no share sheet. Other users get the platform picker, and
            // only a successful share is recorded.
            override fun onshare(id: String, position: Int, classes: ArrayList<SingleClass>) {
                GetMyInfoUtil().getinfo {
                    if (it.isvip == 1) {
                        ToastUtils.showLong("分享成功")
                        runOnUiThread {
                            saveshare(id, "2", "1", position)
                        }
                    } else {
                        runOnUiThread {
                            shareDialog!!.show()
                            // These listeners replace any set by an earlier onshare call, so the
                            // position and list in the closure are always those of the latest tap.
                            shareDialog!!.findViewById<Button>(R.id.tocircle)
                                .setOnClickListener {
                                    // The logo bitmap is decoded on every tap. Of the three
                                    // trailing callbacks, only the success callback acts, by
                                    // recording the share; the error and cancel callbacks do
                                    // nothing.
                                    Social.share(
                                        this@MeditationClassActivity,
                                        PlatformType.WEIXIN_CIRCLE,
                                        BitmapFactory.decodeResource(
                                            this@MeditationClassActivity.resources,
                                            R.mipmap.logo11
                                        ),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl + "index/index/share", null, null, null, null, null, null,
                                        null, "助你安然入睡~", null, null,
                                        {
                                            ToastUtils.showLong("分享成功")
                                            // runOnUiThread runs at once when already on the main
                                            // thread and posts otherwise, so saveshare always
                                            // starts on the UI thread.
                                            runOnUiThread {
                                                saveshare(classes[position].id, "2", "1", position)
                                            }
                                        },
                                        { _, _, _ ->
                                        },
                                        {
                                        })
                                    // The dialog closes as soon as share is called, without
                                    // waiting for the result callbacks.
                                    shareDialog!!.dismiss()
                                }
                            shareDialog!!.findViewById<Button>(R.id.toweixin)
                                .setOnClickListener {
                                    Social.share(
                                        this@MeditationClassActivity,
                                        PlatformType.WEIXIN,
                                        BitmapFactory.decodeResource(
                                            this@MeditationClassActivity.resources,
                                            R.mipmap.logo11
                                        ),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl + "index/index/share", null, null, null, null, null, null,
                                        null, "助你安然入睡~", null, null,
                                        {
                                            ToastUtils.showLong("分享成功")
                                            runOnUiThread {
                                                saveshare(classes[position].id, "2", "1", position)
                                            }
                                        },
                                        { _, _, _ ->
                                        },
                                        {
                                        })
                                    shareDialog!!.dismiss()
                                }

                            shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                                shareDialog!!.dismiss()
                            }
                        }
                    }
                }
            }

            override fun click(position: Int, classes: ArrayList<SingleClass>) {
                // An audition chapter always plays. A logged-out user can also play any chapter
                // whose is_vip is not 1, e.g. is_audition "0" and is_vip "0".
                if (classes[position].is_audition.toDouble().toInt() == 1 || (!MyApp.instance.isLogin() && classes[position].is_vip.toDouble().toInt() != 1)) {
                    val bundle = Bundle()
                    bundle.putInt("type", 2)
                    bundle.putInt("position", position)
                    bundle.putInt("classtype", 2)
                    // The whole chapter list goes along with the tapped index, not just the tapped
                    // chapter.
                    bundle.putSerializable("bean", classes) // 这样跳转
                    bundle.putBoolean("fromNature", false)
                    startActivity(
                        Intent(
                            this@MeditationClassActivity,
                            PlayMusicActivity::class.java
                        ).putExtras(bundle)
                    )
                } else {
                    // A logged-out user reaches this point only for chapters with is_vip 1 and no
                    // audition, because the first check already played the others.
                    if (MyApp.instance.isLogin()) {
                        // 判断权限，是否会员
                        if (MyApp.instance.user_2.isvip.toInt() == 1) {
                            // A VIP member may play every chapter, whatever its own flags say.
                            val bundle = Bundle()
                            bundle.putInt("type", 2)
                            bundle.putInt("classtype", 2)
                            bundle.putInt("position", position)
                            bundle.putSerializable("bean", classes) // 这样跳转
                            bundle.putBoolean("fromNature", false)
                            startActivity(
                                Intent(
                                    this@MeditationClassActivity,
                                    PlayMusicActivity::class.java
                                ).putExtras(bundle)
                            )
                        } else {
                            // Non-VIP member. A VIP chapter must either be bought or, in the one
                            // case below, unlocked by sharing.
                            if (classes[position].is_vip.toDouble().toInt() == 1) {
                                // 判断是否可解锁
                                if (MyApp.instance.user_2.isshare.toDouble().toInt() == 1 && position == 0) {
                                    // 显示开通会员弹窗，可分享解锁
                                    runOnUiThread {
                                        // A fresh dialog replaces the one built in onCreate, so
                                        // its agree and no-agree listeners are set on this
                                        // instance only.
                                        kaiTongVipDialog = KaiTongVipDialog(this@MeditationClassActivity)
                                        kaiTongVipDialog!!.show()

                                        // Agree leads to the share picker. A successful share then
                                        // turns this chapter into an audition through saveshare.
                                        kaiTongVipDialog!!.setAgreeClick {
                                            kaiTongVipDialog!!.dismiss()

                                            shareDialog!!.show()
                                            shareDialog!!.findViewById<Button>(R.id.toweixin)
                                                .setOnClickListener {
                                                    Social.share(
                                                        this@MeditationClassActivity,
                                                        PlatformType.WEIXIN,
                                                        BitmapFactory.decodeResource(
                                                            this@MeditationClassActivity.resources,
                                                            R.mipmap.logo11
                                                        ),
                                                        "发现一个治愈系的声音，和我一起来听~",
                                                        Url.baseUrl + "index/index/share", null, null, null, null, null, null,
                                                        null, "助你安然入睡~", null, null,
                                                        {
                                                            ToastUtils.showLong("分享成功")
                                                            runOnUiThread {
                                                                // Success records the share for the tapped chapter.
                                                                // saveshare then sets its is_audition to "1", so the
                                                                // next tap passes the first check in click.
                                                                saveshare(classes[position].id, "2", "1", position)
                                                            }
                                                        },
                                                        { _, _, _ ->
                                                        },
                                                        {
                                                        }
                                                    )
                                                    shareDialog!!.dismiss()
                                                }
                                            shareDialog!!.findViewById<Button>(R.id.tocircle)
                                                .setOnClickListener {
                                                    Social.share(
                                                        this@MeditationClassActivity,
                                                        PlatformType.WEIXIN_CIRCLE,
                                                        BitmapFactory.decodeResource(
                                                            this@MeditationClassActivity.resources,
                                                            R.mipmap.logo11
                                                        ),
                                                        "发现一个治愈系的声音，和我一起来听~",
                                                        Url.baseUrl + "index/index/share", null, null, null, null, null, null,
                                                        null, "助你安然入睡~", null, null,
                                                        {
                                                            ToastUtils.showLong("分享成功")
                                                            runOnUiThread {
                                                                saveshare(classes[position].id, "2", "1", position)
                                                            }
                                                        },
                                                        { _, _, _ ->
                                                        },
                                                        {
                                                        })
                                                    shareDialog!!.dismiss()
                                                }
                                            shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                                                shareDialog!!.dismiss()
                                            }
                                        }
                                        // No-agree goes straight to the purchase screen and closes
                                        // the offer.
                                        kaiTongVipDialog!!.setNoAgreeClick {
                                            // 直接开通会员
                                            startActivity(
                                                Intent(
                                                    this@MeditationClassActivity,
                                                    VipChargeActivity::class.java
                                                )
                                            )
                                            kaiTongVipDialog!!.dismiss()
                                        }
                                    }

                                } else {
                                    // Purchase is the only route when sharing is not allowed or
                                    // the chapter is not the first. Example: isshare "1" at
                                    // position 2 lands here.
                                    startActivity(
                                        Intent(
                                            this@MeditationClassActivity,
                                            VipChargeActivity::class.java
                                        )
                                    )
                                }
                            } else {
                                // A non-VIP member may still play chapters whose is_vip is not 1.
                                val bundle = Bundle()
                                bundle.putInt("type", 2)
                                bundle.putInt("classtype", 2)
                                bundle.putInt("position", position)
                                bundle.putSerializable("bean", classes) // 这样跳转
                                bundle.putBoolean("fromNature", false)
                                startActivity(
                                    Intent(
                                        this@MeditationClassActivity,
                                        PlayMusicActivity::class.java
                                    ).putExtras(bundle)
                                )
                            }
                        }
                    } else {
                        // 未登录，VIP内容跳转到登录
                        if (classes[position].is_vip.toDouble().toInt() == 1) {
                            // Posts true on the "aliylogin" channel rather than starting a login
                            // screen directly.
                            LiveEventBus.get<Boolean>("aliylogin").post(true)
                        }
                    }

                }
            }

            // The adapter's VIP button opens purchase when logged in and otherwise posts the same
            // login event as click.
            override fun ktvip() {
                if (MyApp.instance.isLogin()) {
                    startActivity(
                        Intent(
                            this@MeditationClassActivity,
                            VipChargeActivity::class.java
                        )
                    )
                } else {
                    LiveEventBus.get<Boolean>("aliylogin").post(true)
                }
            }
        }
        )
        findViewById<TextView>(R.id.ktvip).setOnClickListener {
            // The branch depends on the label that getClassInfo wrote. The VIP-prompt label leads
            // to purchase or login. Any other text, including the layout's own text before the
            // request returns, starts playback at chapter 0.
            if (findViewById<TextView>(R.id.ktvip).text.equals("成为VIP听正式版")) {
                if (MyApp.instance.isLogin()) {
                    startActivity(Intent(this, VipChargeActivity::class.java))
                } else {
                    LiveEventBus.get<Boolean>("aliylogin").post(true)
                }
            } else {
                // This bundle sets no "classtype" or "fromNature", unlike the chapter-tap bundles.
                val bundle = Bundle()
                bundle.putInt("type", 2)
                bundle.putInt("position", 0)
                // Reads classInfo with !!, so this branch needs getClassInfo to have succeeded.
                bundle.putSerializable("bean", classInfo!!.audio) // 这样跳转
                startActivity(
                    Intent(this, PlayMusicActivity::class.java)
                        .putExtras(bundle)
                )
            }
        }
        findViewById<View>(R.id.topbar).findViewById<PlayProgressView>(R.id.proview).setOnClickListener {
            // The player opens with type 3 only when the bound service reports that something is
            // playing. An unbound or idle service only shows a toast.
            if (controller?.getPlayStatus() == true) {
                // 跳转
                startActivity(Intent(this, PlayMusicActivity::class.java).putExtra("type", 3))
            } else {
                Toast.makeText(this, "暂无音乐播放", Toast.LENGTH_SHORT).show()
            }
        }
        // Each "mpro" event must be a map whose "current" and "all" entries are Int, or the casts
        // throw. observe(this) ties delivery to this activity's lifecycle.
        LiveEventBus.get<Any>("mpro").observe(this, Observer<Any> {
            val pro = it as Map<*, *>
            val curr = pro["current"] as Int
            val all = pro["all"] as Int
            val proview =
                findViewById<View>(R.id.topbar).findViewById(R.id.proview) as PlayProgressView
            proview.refreshPro(curr, all)
        })
    }

    /**
     * Posts the stored token (an empty string when none is saved), the pid and page "1", so only
     * the first page of chapters is loaded. A response whose status is not 1 leaves the screen
     * unchanged.
     */
    fun getClassInfo(pid: String) {
        val utils = HttpUtils()
        // 获取详情
        utils.request(
            Url.baseUrl + "api/Music/audio_more_info",
            FormBody.Builder()
                .add("token", Config.getSharedpreference()!!.getString("token", "").toString())
                .add("pid", pid)
                .add("page", "1")
                .build()
        ) {
            val httpresult = JSON.parseObject(it, HttpResult::class.java)
            if (httpresult.status == 1) {
                // classInfo is set on the callback's thread before the view work is posted. Every
                // later read therefore sees the loaded course.
                classInfo = JSON.parseObject(httpresult.data, ClassInfo::class.java)
                this.runOnUiThread {
                    // 给页面赋值
                    Glide.with(this)
                            .load(classInfo!!.course.image)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(15)))
                            .into(findViewById<ImageView>(R.id.cover))
                    findViewById<TextView>(R.id.name).text = classInfo!!.course.name
                    findViewById<TextView>(R.id.classnum).text = classInfo!!.course.course_num
                    findViewById<TextView>(R.id.content).text = classInfo!!.course.course_des
                    val audioList = classInfo!!.audio

                    // The badge shows only when the course is_vip reads as 1, e.g. "1.0"; any
                    // other number hides it.
                    findViewById<ImageView>(R.id.vipimg).visibility =
                            if (classInfo!!.course.is_vip.toDouble().toInt() == 1) View.VISIBLE else View.GONE

                    // A second request chooses the button label. A VIP user gets the start label.
                    // A non-VIP user gets it only when the first chapter is an audition. An empty
                    // list or first is_audition "0" gives the VIP prompt that the click handler
                    // checks for.
                    GetMyInfoUtil().getinfo { runOnUiThread {
                        if (it.isvip == 1) {
                            findViewById<TextView>(R.id.ktvip).text = "开始学习"
                        } else {
                            if (audioList.size > 0 && audioList[0].is_audition.toDouble().toInt() == 1) {
                                findViewById<TextView>(R.id.ktvip).text = "开始学习"
                            } else {
                                findViewById<TextView>(R.id.ktvip).text = "成为VIP听正式版"
                            }
                        }
                    } }

                    // 标记当前正在播放的音频
                    if (controller?.getPlayStatus() == true) {
                        // Playing flags are set only when the service is already bound and
                        // playing. A binder that arrives later leaves them unset until onResume.
                        if (audioList.size > 0) {
                            for (index in 0..audioList.size - 1) {
                                // A chapter is marked when its audio_id equals the service's
                                // current id, so at most the chapters with that id are true.
                                audioList[index].playing = controller!!.currentPlayingAudioId.equals(audioList[index].audio_id)
                            }
                        }
                    }

                    // The flags are set before the list is handed to the adapter, so the first
                    // render already shows the playing row.
                    meditationClassAdapter!!.add(audioList)
                }
            }
        }

    }

    /**
     * Sends the token, the id and type "2". The response is only logged and errors are dropped.
     * There is no observeOn or lifecycle binding here, unlike saveshare.
     */
    fun saveShare(id: String) {
        RxHttp.postForm("api/User/save_share")
            .add("token", Config.getSharedpreference()!!.getString("token", ""))
            .add("id", id)
            .add("type", "2")
            .asClass(Response::class.java)
            .subscribe({
                Log.e("--", JSON.toJSONString(it))
            }, {
            })
    }

    /**
     * Playback can change while another screen is on top, so the flags are recomputed on every
     * return. The current id is also posted on "playpos". Nothing happens before the service is
     * bound or while it is idle.
     */
    override fun onResume() {
        super.onResume()
        if (controller != null) {
            if (controller!!.getPlayStatus()) {
                if (meditationClassAdapter!!.list.size > 0) {
                    meditationClassAdapter!!.list.forEach { it.playing = controller!!.currentPlayingAudioId.equals(it.audio_id) }
                    LiveEventBus.get<String>("playpos").post(controller!!.currentPlayingAudioId)
                }
                // A full refresh follows whenever playback is on, even when the list is still
                // empty.
                meditationClassAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        // Unbinds with the same connection object before the activity is torn down.
        unbindService(myConnection!!)
        super.onDestroy()
    }

    /**
     * Downloads a bitmap from the URL in params[0] on a background thread; onPostExecute does
     * nothing beyond the superclass call.
     */
    inner class ServiceInBackGround : AsyncTask<String, Void, Bitmap>() {
        override fun doInBackground(vararg params: String): Bitmap {
            var bmp: Bitmap? = null
            try {
                val url = URL(params[0])
                val conn = url.openConnection() as HttpURLConnection
                conn.setDoInput(true)
                conn.connect()
                bmp = BitmapFactory.decodeStream(conn.inputStream)
            } catch (e: Exception) {
                e.printStackTrace()
                bmp = null
            }
            // Any exception in the download leaves bmp null before this return.
            return bmp!!
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
        }
    }

    var shareDialog: ShareDialog? = null
    var kaiTongVipDialog: KaiTongVipDialog? = null

    /**
     * Sends id, type and share_type. observeOn switches to the main thread, and life(this)
     * disposes the request with this activity. On status 1 it shows the server's info text, turns
     * the chapter at position into an audition, redraws that row and reloads the profile.
     */
    fun saveshare(id: String, type: String, sharetype: String, position: Int) {
        RxHttp.postForm("api/User/save_share")
            .add("id", id)
            .add("type", type)
            .add("share_type", sharetype)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    Log.e("--share", JSON.toJSONString(it))
                    ToastUtils.showLong(it.info)
                    // position must still index the adapter's list, which getClassInfo filled.
                    // Example: unlocking chapter 0 sets list[0].is_audition to "1", so the next
                    // tap on it plays.
                    meditationClassAdapter!!.list[position].is_audition = "1"
                    meditationClassAdapter!!.notifyItemChanged(position)
                    // The profile is reloaded after a share because the stored user record is read
                    // elsewhere through MyApp.
                    refreshinfo()
                }
            }, {
            })
    }

    /**
     * Fetches the current user and, on status 1, converts data to MyInfo through a JSON round
     * trip. It then stores the token and the serialized user in preferences; commit writes
     * synchronously.
     */
    fun refreshinfo() {
        RxHttp.postForm("api/User/my")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    val myInfo = JSON.parseObject(JSON.toJSONString(it.data), MyInfo::class.java)
                    Config.getEditor()!!.putString("token", myInfo.token)
                    Config.getEditor()!!.putString("user", JSON.toJSONString(myInfo))
                    Config.getEditor()!!.commit()
                }
            }, {
            })
    }

    inner class MyConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is cast to PlayMusicService.Finder, so the service must return that type
            // from onBind.
            controller = service as PlayMusicService.Finder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Unbinds through the outer activity using the stored connection.
            this@MeditationClassActivity.unbindService(myConnection!!)
        }
    }

    /**
     * Function object run with the user's profile to set the ktvip button. The AtomicReference
     * lets the chapter list be read when invoke runs rather than when the object is built.
     */
    internal class KtvipButtonUpdate(private val activity: MeditationClassActivity, private val audioList: AtomicReference<ArrayList<SingleClass>?>) : (MyInfo) -> Unit {
        override fun invoke(p1: MyInfo) {
            activity.runOnUiThread {
                val ktvip = activity.findViewById<TextView>(R.id.ktvip)
                // A logged-in VIP user sees the button only when the list has chapters, always
                // with the green background and start-first-chapter label.
                if (p1.isvip == 1 && MyApp.myApp!!.isLogin()) {
                    if (audioList.get()!!.size > 0)
                        ktvip.visibility = View.VISIBLE
                    else ktvip.visibility = View.GONE
                    ktvip.setBackgroundResource(R.drawable.kaitong_rectangle_green_shape)
                    ktvip.text = "开始第一节"
                } else {
                    // Needs classInfo loaded. A free course (is_vip reads 0) shows the same start
                    // button. Otherwise the button is shown and keeps its current label.
                    if (activity.classInfo!!.course.is_vip.toDouble().toInt() == 0) {
                        ktvip.visibility = View.VISIBLE
                        ktvip.setBackgroundResource(R.drawable.kaitong_rectangle_green_shape)
                        ktvip.text = "开始第一节"
                    } else {
                        ktvip.visibility = View.VISIBLE
                        if (ktvip.text == "成为VIP听正式版"){
                        }
                    }
                }
            }
        }
    }

    /**
     * Function object run with the user's profile. A VIP user's share is recorded at once through
     * saveShare with the given id. Others get the purchase dialog, whose agree button opens the
     * share picker and whose other button opens purchase.
     */
    internal class ShareUnlockOffer(private val activity: MeditationClassActivity, private val id: String, private val classes: ArrayList<SingleClass>, private val position: Int) : Function1<MyInfo, Unit> {

        override fun invoke(it: MyInfo) {
            if (it.isvip.toInt() == 1) {
                activity.saveShare(id)
            } else {
                // Non-VIP users are offered the VIP dialog before sharing
                activity.runOnUiThread {
                    activity.kaiTongVipDialog!!.show()
                    activity.kaiTongVipDialog!!.setAgreeClick(
                            View.OnClickListener {
                                activity.kaiTongVipDialog!!.dismiss()
                                activity.shareDialog!!.show()

                                activity.shareDialog!!.findViewById<Button>(R.id.toweixin).setOnClickListener {
                                    // Success goes to WeChatShareSaved for this chapter; errors
                                    // are logged and cancels ignored through the two shared
                                    // objects.
                                    Social.share(activity, PlatformType.WEIXIN,
                                            BitmapFactory.decodeResource(activity.resources, R.mipmap.logo11),
                                            "发现一个治愈系的声音，和我一起来听~", Url.baseUrl + "index/index/share", null, null,
                                            null, null,
                                            null, null, null,
                                            "助你安然入睡~", null, null
                                            , WeChatShareSaved(classes, position, activity)
                                            , ShareErrorLogged
                                            , ShareCancelIgnored)
                                    activity.shareDialog!!.dismiss()
                                }

                                activity.shareDialog!!.findViewById<Button>(R.id.tocircle).setOnClickListener {
                                    Social.share(activity, PlatformType.WEIXIN_CIRCLE,
                                            BitmapFactory.decodeResource(activity.resources, R.mipmap.logo11),
                                            "发现一个治愈系的声音，和我一起来听~", Url.baseUrl + "index/index/share", null, null,
                                            null, null,
                                            null, null, null,
                                            "助你安然入睡~", null, null
                                            , MomentsShareSaved(activity, classes, position)
                                            , ShareErrorLogged
                                            , ShareCancelIgnored)
                                    activity.shareDialog!!.dismiss()
                                }

                                activity.shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                                    activity.shareDialog!!.dismiss()
                                }
                            }
                    )

                    activity.kaiTongVipDialog!!.setNoAgreeClick(
                            View.OnClickListener {
                                activity.startActivity(Intent(activity, VipChargeActivity::class.java))
                                activity.kaiTongVipDialog!!.dismiss()
                            }
                    )

                }
            }
        }
    }

    /**
     * Share-success callback for the WEIXIN platform. The id is normalised before saving: "12.0"
     * becomes 12.0, then 12, then "12".
     */
    internal class WeChatShareSaved(private val classes: ArrayList<SingleClass>, private val position: Int, private val activity: MeditationClassActivity) : (PlatformType) -> Unit {
        override fun invoke(p1: PlatformType) {
            Log.e("--", JSON.toJSONString(p1) + " " + classes[position].id)
            activity.saveshare(classes[position].id.toDouble().toInt().toString(), "2", "1", position)
        }
    }

    /**
     * Share-error callback. Only the message is logged; a null message is logged as the text
     * "null".
     */
    internal object ShareErrorLogged : (PlatformType, Int, String?) -> Unit {
        override fun invoke(p1: PlatformType, p2: Int, p3: String?) {
            Log.e("--", p3.toString())
        }
    }

    /**
     * Share-cancel callback, which deliberately does nothing.
     */
    internal object ShareCancelIgnored : (PlatformType) -> Unit {
        override fun invoke(p1: PlatformType) {
        }
    }

    /**
     * Share-success callback for WEIXIN_CIRCLE. It normalises the id as WeChatShareSaved does,
     * e.g. "7.0" to "7", and records the share for this position.
     */
    internal class MomentsShareSaved(private val activity: MeditationClassActivity, private val classes: ArrayList<SingleClass>, private val position: Int) : (PlatformType) -> Unit {
        override fun invoke(p1: PlatformType) {
            Log.e("--", JSON.toJSONString(p1))
            activity.saveshare(classes[position].id.toDouble().toInt().toString(), "2", "1", position)
        }
    }
}
