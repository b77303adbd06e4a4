/*
 * Shows one meditation class, received in the launching intent, as a one-row list, and decides
 * whether tapping it plays the audio or first requires login, a VIP purchase or a share to unlock
 * it. onCreate reads the "bean" extra, fills the header views and adapter, binds PlayMusicService,
 * and sends the row click and the ktvip button through the same gate. MyConnection stores the
 * service's Finder in controller, which onResume and the progress view use to reflect playback. A
 * successful WeChat or Moments share reaches saveshare through one of the success callback
 * classes; on success the row is marked as an audition and refreshinfo stores the refreshed user
 * profile.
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
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.nature.adapter.MeditationSingleAdapter
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity
import com.dorromex.zhsm.widget.PlayProgressView
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.net.HttpURLConnection
import java.net.URL
import rxhttp.RxHttp

class MeditaionSingleActivity : AppCompatActivity(){

    /**
     * Holds the single-element list; onResume and saveshare index into its list, so position 0 is
     * the only valid row.
     */
    var meditationSingleAdapter:MeditationSingleAdapter?=null
    var classes = ArrayList<SingleClass>()
    /**
     * Assigned from the "bean" extra in onCreate; every later !! on it, including those in the
     * Page* share callbacks, relies on onCreate having run first.
     */
    var singleClass:SingleClass?=null
    var myintent: Intent?=null
    var myConnection: MyConnection?=null
    /**
     * Stays null until onServiceConnected runs, so every reader checks it or uses a safe call.
     */
    var controller: PlayMusicService.Finder?=null
    /**
     * Created once in onCreate and reused by both the row click and the ktvip button; each path
     * sets its own agree and refuse handlers before the user can tap them.
     */
    var kaiTongVipDialog:KaiTongVipDialog?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        // The translucent status flag is added before super.onCreate and setContentView, so the
        // window has it before the layout is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meditaion_single)
        // The cast has no ? so a missing extra or one of another type throws here, before any view
        // is filled.
        singleClass=intent.getSerializableExtra("bean") as SingleClass
        kaiTongVipDialog = KaiTongVipDialog(this)
        findViewById<View>(R.id.stopbar).findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.name).text=singleClass!!.name
        findViewById<TextView>(R.id.introduce).text=singleClass!!.course_des
        Glide.with(this).load(singleClass!!.image).into(findViewById<ImageView>(R.id.topimg))
        if (singleClass!!.is_vip.toDouble().toInt()==1){
            findViewById<ImageView>(R.id.vipimg).visibility=View.VISIBLE
            findViewById<TextView>(R.id.ktvip).text="开通VIP"
        }else{
            findViewById<ImageView>(R.id.vipimg).visibility=View.GONE
            findViewById<TextView>(R.id.ktvip).text="立即播放"
        }
        findViewById<RecyclerView>(R.id.singlelist).layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        meditationSingleAdapter= MeditationSingleAdapter(this)
        findViewById<RecyclerView>(R.id.singlelist).adapter=meditationSingleAdapter
        // The list shown on this page holds only the class passed in
        val list = ArrayList<SingleClass>()
        list.add(singleClass!!)
        meditationSingleAdapter!!.add(list)

        // BIND_AUTO_CREATE starts the service if needed, but the connection arrives
        // asynchronously, so controller is still null for the rest of onCreate.
        myintent= Intent(this,PlayMusicService::class.java)
        myConnection= MyConnection()
        bindService(myintent!!,myConnection!!,Context.BIND_AUTO_CREATE)
        // Gate for a row tap: the class plays if it is an audition or not VIP-only; otherwise a
        // logged-in VIP plays, a logged-in non-VIP with isshare 1 gets the share-or-buy dialog,
        // any other logged-in user goes to VipChargeActivity, and a guest triggers a true post on
        // "aliylogin". Example: is_vip 1, is_audition 0, user isvip 0, isshare 1 shows
        // kaiTongVipDialog.
        meditationSingleAdapter!!.setOnItemClickListener(object :MeditationSingleAdapter.ItemClickListener{
            override fun click(
                singleClass: SingleClass,
                isvip: Int,
                list: ArrayList<SingleClass>,
                position: Int
            ) {
                if (singleClass.is_audition.toDouble().toInt() == 1 || singleClass.is_vip.toDouble().toInt() == 0) {
                    // Extras for PlayMusicActivity: type 1, the tapped position, classtype 1, the
                    // whole list under "bean" and fromNature false.
                    val bundle = Bundle()
                    bundle.putInt("type", 1)
                    bundle.putInt("position", position)
                    bundle.putInt("classtype",1)
                    bundle.putSerializable("bean",list)
                    bundle.putBoolean("fromNature",false)
                    startActivity(Intent(this@MeditaionSingleActivity, PlayMusicActivity::class.java).putExtras(bundle))
                }else{
                    if (MyApp.instance.isLogin()){
                        if (MyApp.instance.user_2.isvip.toInt()==1){
                            val bundle = Bundle()
                            bundle.putInt("type", 1)
                            bundle.putInt("position", position)
                            bundle.putInt("classtype",1)
                            bundle.putSerializable("bean",list)
                            bundle.putBoolean("fromNature",false)
                            startActivity(Intent(this@MeditaionSingleActivity, PlayMusicActivity::class.java).putExtras(bundle))
                        }else if (MyApp.instance.user_2.isshare.toDouble().toInt()==1){
                            kaiTongVipDialog!!.show()
                            // Agreeing closes this dialog and opens ShareDialog with WeChat,
                            // Moments and cancel buttons; refusing opens VipChargeActivity.
                            kaiTongVipDialog!!.setAgreeClick {
                                kaiTongVipDialog!!.dismiss()
                                val shareDialog = ShareDialog(this@MeditaionSingleActivity)
                                shareDialog.show()
                                shareDialog.findViewById<Button>(R.id.toweixin).setOnClickListener {
                                    // The logo bitmap is decoded again on each tap. The last three
                                    // arguments are the success, error and cancel callbacks.
                                    // RowWeChatShareSaved keeps the tapped class and position so
                                    // that saveshare updates that row.
                                    Social.share(this@MeditaionSingleActivity, PlatformType.WEIXIN,
                                        BitmapFactory.decodeResource(this@MeditaionSingleActivity.resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl+"index/index/share",
                                        null,null,null,null,null,null,null,"助你安然入眠~",null,null,
                                        RowWeChatShareSaved(singleClass,this@MeditaionSingleActivity,position),
                                        ShareErrorLogged,
                                        ShareCancelIgnored
                                    )
                                    // The dialog closes as soon as share returns; any result
                                    // arrives later through the callback objects, which keep a
                                    // reference to the activity.
                                    shareDialog.dismiss()
                                }
                                shareDialog.findViewById<Button>(R.id.tocircle).setOnClickListener {
                                    Social.share(this@MeditaionSingleActivity, PlatformType.WEIXIN_CIRCLE,
                                        BitmapFactory.decodeResource(this@MeditaionSingleActivity.resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl+"index/index/share",
                                        null,null,null,null,null,null,null,"助你安然入眠~",null,null,
                                        RowMomentsShareSaved(this@MeditaionSingleActivity,singleClass,position),
                                        ShareErrorLogged,
                                        ShareCancelIgnored
                                    )
                                    shareDialog.dismiss()
                                }
                                shareDialog.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                                    shareDialog.dismiss()
                                }
                            }
                            kaiTongVipDialog!!.setNoAgreeClick {
                                startActivity(Intent(this@MeditaionSingleActivity,VipChargeActivity::class.java))
                                kaiTongVipDialog!!.dismiss()
                            }
                        }else{
                            startActivity(Intent(this@MeditaionSingleActivity,VipChargeActivity::class.java))
                        }
                    }else{
                        // Not logged in: only posts true on "aliylogin"; this class does not
                        // observe that channel itself.
                        LiveEventBus.get<Boolean>("aliylogin").post(true)
                    }
                }
            }

        })
        // Final label: a VIP user, a class that is not VIP-only, or an audition class gets "立即播放",
        // anything else gets "开通VIP". Example: user isvip 0, is_vip 1, is_audition 0 shows
        // "开通VIP". This runs after the earlier label code and overrides it.
        if (MyApp.myApp!!.user_2.isvip.toInt()==1){
            findViewById<TextView>(R.id.ktvip).text="立即播放"
        }else{
            if (singleClass!!.is_vip.toDouble().toInt()==0){
                findViewById<TextView>(R.id.ktvip).text="立即播放"
            }else{
                if (singleClass!!.is_audition.toDouble().toInt()==1){
                    findViewById<TextView>(R.id.ktvip).text="立即播放"
                }else{
                    findViewById<TextView>(R.id.ktvip).text="开通VIP"
                }

            }
        }
        // Same gate as the row click, fixed to row 0 and using the list built above. Its share
        // callbacks are the Page* variants, which read activity.singleClass, the same object as
        // list[0].
        findViewById<TextView>(R.id.ktvip).setOnClickListener {
            if (singleClass!!.is_audition.toDouble().toInt() == 1 || singleClass!!.is_vip.toDouble().toInt() == 0) {
                val bundle = Bundle()
                bundle.putInt("type", 1)
                bundle.putInt("position", 0)
                bundle.putSerializable("bean",list)
                bundle.putBoolean("fromNature",false)
                startActivity(Intent(this@MeditaionSingleActivity, PlayMusicActivity::class.java).putExtras(bundle))
            }else{
                if (MyApp.myApp!!.isLogin()){
                    if (MyApp.myApp!!.user_2.isvip.toInt()==1){
                        val bundle = Bundle()
                        bundle.putInt("type", 1)
                        bundle.putInt("position", 0)
                        bundle.putInt("classtype",1)
                        bundle.putSerializable("bean",list)
                        bundle.putBoolean("fromNature",false)
                        // Inside these click lambdas this is the activity, because Kotlin's
                        // setOnClickListener lambda has no receiver of its own.
                        startActivity(Intent(this, PlayMusicActivity::class.java).putExtras(bundle))
                    }else{
                        if (MyApp.myApp!!.user_2.isshare.toDouble().toInt()==1){
                            kaiTongVipDialog!!.show()
                            kaiTongVipDialog!!.setAgreeClick {
                                kaiTongVipDialog!!.dismiss()
                                val shareDialog = ShareDialog(this)
                                shareDialog.show()
                                shareDialog.findViewById<Button>(R.id.toweixin).setOnClickListener {
                                    Social.share(this, PlatformType.WEIXIN,
                                        BitmapFactory.decodeResource(this.resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl+"index/index/share",
                                        null,null,null,null,null,null,null,"助你安然入眠~",null,null,
                                        PageWeChatShareSaved(this),
                                        ShareErrorLogged,
                                        ShareCancelIgnored
                                    )
                                    shareDialog.dismiss()
                                }
                                shareDialog.findViewById<Button>(R.id.tocircle).setOnClickListener {
                                    Social.share(this, PlatformType.WEIXIN_CIRCLE,
                                        BitmapFactory.decodeResource(this.resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl+"index/index/share",
                                        null,null,null,null,null,null,null,"助你安然入眠~",null,null,
                                        PageMomentsShareSaved(this),
                                        ShareErrorLogged,
                                        ShareCancelIgnored
                                    )
                                    shareDialog.dismiss()
                                }
                                shareDialog.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                                    shareDialog.dismiss()
                                }
                            }
                            kaiTongVipDialog!!.setNoAgreeClick {
                                startActivity(Intent(this,VipChargeActivity::class.java))
                                kaiTongVipDialog!!.dismiss()
                            }
                        }else{
                            startActivity(Intent(this,VipChargeActivity::class.java))
                        }
                    }
                }else{
                    LiveEventBus.get<Boolean>("aliylogin").post(true)
                }
            }
        }



        // Lifecycle-bound observer; the map must carry both "current" and "all", or the !! below
        // throws. Example: {current=30, all=120} passes 30 and 120 to refreshPro.
        LiveEventBus.get<Map<String,Int>>("mpro").observe(this,object:Observer<Map<String,Int>>{
            override fun onChanged(t: Map<String, Int>) {
               var current=t["current"]
                var all= t["all"]
                findViewById<View>(R.id.stopbar).findViewById<PlayProgressView>(R.id.proview).refreshPro(current!!,all!!)
            }
        })

        // controller?.getPlayStatus() == true is false both before the service connects and when
        // nothing is playing, so both cases show the "暂无音乐播放" toast; otherwise PlayMusicActivity
        // opens with type 3.
        findViewById<View>(R.id.stopbar).findViewById<PlayProgressView>(R.id.proview).setOnClickListener {
            if (controller?.getPlayStatus() == true){
                startActivity(Intent(this, PlayMusicActivity::class.java).putExtra("type",3))
            }else{
                Toast.makeText(this,"暂无音乐播放",Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only when the service is bound and playing: flags the single row as playing when its
     * audio_id equals the service's current id, posts that row's audio_id on "playpos" whether or
     * not it matched, then redraws. Example: current "12" and row "12" set playing to true.
     */
    override fun onResume() {
        super.onResume()
        if (controller!=null){
            if (controller!!.getPlayStatus()){
                if (meditationSingleAdapter!!.list.size>0){
                    val singleClass = meditationSingleAdapter!!.list[0]
                    singleClass.playing = controller!!.currentPlayingAudioId == singleClass.audio_id
                    LiveEventBus.get<String>("playpos").post(singleClass.audio_id)
                }
                meditationSingleAdapter!!.notifyDataSetChanged()

            }
        }
    }

    /**
     * myConnection was set in onCreate, so the !! holds once onCreate has completed.
     */
    override fun onDestroy() {
        unbindService(myConnection!!)
        super.onDestroy()
    }

    inner class MyConnection:ServiceConnection{
        override fun onServiceDisconnected(name: ComponentName?) {
            unbindService(myConnection!!)
        }

        /**
         * The binder is cast without ?, so a binder that is not a PlayMusicService.Finder throws
         * here.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            controller = service as PlayMusicService.Finder
        }

    }
    /**
     * Opens an HttpURLConnection to the first argument on AsyncTask's worker thread and decodes
     * the stream into a bitmap; exceptions are printed and leave bitmap null. onPostExecute only
     * calls super.
     */
    inner class ServiceInBackGround: AsyncTask<String, Void, Bitmap>(){
        override fun doInBackground(vararg params: String?): Bitmap {
            var bitmap: Bitmap? = null
            bitmap = try {
                val url = URL(params[0])
                val urlconner = url.openConnection()
                val bitmapconn = urlconner as HttpURLConnection
                bitmapconn.doInput = true
                bitmapconn.connect()
                val `is` = bitmapconn.inputStream
                BitmapFactory.decodeStream(`is`)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            return bitmap!!
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
        }

    }
    /**
     * Records a share on the server with form fields id, type and share_type. life(this) ties the
     * subscription to this activity, and the error consumer is empty, so failures are dropped
     * silently. On status 1 it toasts the server's info, switches the button label, sets the row's
     * is_audition to "1" so the next tap passes the gate, redraws that row and refreshes the
     * profile. position must be a valid index into the adapter list.
     */
    fun saveshare(id:String,type:String,sharetype:String,position:Int){
        RxHttp.postForm("api/User/save_share").add("id",id).add("type",type).add("share_type",sharetype).asClass(Response::class.java).observeOn(
            AndroidSchedulers.mainThread()).life(this)
            .subscribe({
                if (it.status==1){
                    Log.e("--share",JSON.toJSONString(it))
                    ToastUtils.showLong(it.info)
                    runOnUiThread {
                        findViewById<TextView>(R.id.ktvip).text="立即播放"
                    }
                    (meditationSingleAdapter!!.list[position] as SingleClass).is_audition="1"
                    meditationSingleAdapter!!.notifyItemChanged(position)
                    refreshinfo()
                }
            },{

            })
    }
    fun refreshinfo(){
        // Fetches the current user from api/User/my and, on status 1, stores the profile locally.
        RxHttp.postForm("api/User/my").asClass(Response::class.java).observeOn(
            AndroidSchedulers.mainThread()).life(this)
            .subscribe({
                if (it.status==1){
                    Log.e("--",JSON.toJSONString(it))
                    // it.data goes through a JSON round trip to become a MyInfo.
                    val myinfo = JSON.parseObject(JSON.toJSONString(it.data), MyInfo::class.java)
                    Log.e("--",myinfo.token)
                    // The token and the whole profile JSON are stored under "token" and "user",
                    // and commit writes both together.
                    Config.editor!!.putString("token",myinfo.token)
                    Config.editor!!.putString("user", JSON.toJSONString(myinfo))
                    Config.editor!!.commit()
                }
            },{

            })
    }

    internal class RowWeChatShareSaved(private val singleClass: SingleClass, private val activity: MeditaionSingleActivity, val position: Int) : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it) + " " + singleClass.id)
            activity.saveshare(singleClass.id!!.toDouble().toInt().toString(), "1", "1", position)
        }
    }

    /**
     * Error callback: only logs the message; a null message is logged as "null".
     */
    internal object ShareErrorLogged : (PlatformType, Int, String?) -> Unit {
        override fun invoke(type: PlatformType, i: Int, s: String?) {
            Log.e("--", s.toString())
        }
    }

    /**
     * Cancel callback: nothing happens, so a cancelled share never reaches saveshare.
     */
    internal object ShareCancelIgnored : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {}
    }

    /**
     * Moments success callback for a row tap: sends the same request as RowWeChatShareSaved,
     * including share_type "1", but takes the activity as its first constructor argument.
     */
    internal class RowMomentsShareSaved(private val activity: MeditaionSingleActivity,
                                             private val singleClass: SingleClass, val position: Int) : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it))
            activity.saveshare(singleClass.id!!.toDouble().toInt().toString(), "1", "1", position)
        }
    }

    /**
     * WeChat success callback for the ktvip button: reads singleClass from the activity when it is
     * invoked and targets row 0, the page's only row.
     */
    internal class PageWeChatShareSaved(private val activity: MeditaionSingleActivity) : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it) + " " + activity.singleClass!!.id)
            activity.saveshare(activity.singleClass!!.id!!.toDouble().toInt().toString(), "1", "1", 0)
        }
    }

    /**
     * Moments success callback for the ktvip button: the same request as PageWeChatShareSaved,
     * also for row 0.
     */
    internal class PageMomentsShareSaved(private val activity: MeditaionSingleActivity) : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it))
            activity.saveshare(activity.singleClass!!.id!!.toDouble().toInt().toString(), "1", "1", 0)
        }
    }
}
