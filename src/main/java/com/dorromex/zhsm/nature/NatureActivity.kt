/*
 * Browses audio in three tabs: nature sounds by category, meditation as single sessions or
 * courses, and VIP tracks. A horizontal picker row holds the sub-choices of the current tab. One
 * MusicAdapter serves all lists, and showList swaps its type and layout and disposes the list
 * request still in flight, so a late response never fills the new list. A tap on a track goes
 * through login, VIP and share-unlock checks before PlayMusicActivity opens. A WeChat or Moments
 * share that succeeds is saved on the server, which unlocks that item locally and refreshes the
 * stored user info.
 */
package com.dorromex.zhsm.nature

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.nature.adapter.MusicAdapter
import com.dorromex.zhsm.nature.adapter.PickerAdapter
import com.dorromex.zhsm.nature.bean.MusicData
import com.dorromex.zhsm.nature.bean.NatureSubTitle
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import rxhttp.RxHttp

//自然音 / 冥想 / VIP
class NatureActivity : AppCompatActivity() {
    /**
     * A single adapter instance that each list switch clears and retypes.
     */
    var musicAdapter: MusicAdapter? = null
    var pickerAdapter: PickerAdapter? = null
    var kaiTongVipDialog: KaiTongVipDialog? = null
    /**
     * Created in onCreate, but this class never sends it a message.
     */
    var handler: NoOpHandler? = null
    var subtitles: List<NatureSubTitle> = ArrayList()
    var tabs = ArrayList<TextView>()
    var tabindex = 0 // 0 自然, 1 冥想, 2 VIP
    var subindex = 0 // 自然音分类id
    /**
     * Index of the highlighted picker entry, reset to 0 on every tab switch and read again
     * whenever a picker child is attached.
     */
    var pickindex = 0
    var issingle = false // 当前列表为单节冥想 / VIP音频, 分享可解锁
    var listRequest: Disposable? = null // 分类 / 列表的请求, 换分类或标签时取消

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nature)
        // Both extras default to 0, so with no extras the screen opens on the nature tab and
        // selects the first category.
        tabindex = intent.getIntExtra("tabindex", 0)
        subindex = intent.getIntExtra("subindex", 0)
        kaiTongVipDialog = KaiTongVipDialog(this)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }

        val pickerlist = findViewById<RecyclerView>(R.id.pickerlist)
        pickerlist.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        pickerAdapter = PickerAdapter(this)
        pickerlist.adapter = pickerAdapter
        // pick() recolours only the children attached at that moment, so each child is coloured
        // again here when it attaches, and a recycled view never keeps an old highlight.
        pickerlist.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val position = pickerlist.getChildAdapterPosition(view)
                view.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(if (position == pickindex) "#489A7E" else "#ffffff"))
                // The adapter position is read at click time rather than captured, because
                // recycled views move between positions; NO_POSITION (-1) is rejected by pick().
                view.setOnClickListener { pick(pickerlist.getChildAdapterPosition(view)) }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        })

        musicAdapter = MusicAdapter(this)
        musicAdapter!!.setOnItemClickListener(object : MusicAdapter.ItemClickListener {
            override fun click(musicurl: String, name: String, singleClass: SingleClass, type: Int, list: ArrayList<SingleClass>, position: Int) {
                // 课程
                if (type == 3) {
                    // Courses open their own screen keyed by the course id, and the access checks
                    // below are skipped.
                    startActivity(Intent(this@NatureActivity, MeditationClassActivity::class.java).putExtra("pid", singleClass.id))
                    return
                }
                if (singleClass.is_audition.toDouble().toInt() == 1 || singleClass.is_vip.toDouble().toInt() != 1) {
                    play(type, list, position)
                } else if (!MyApp.instance.isLogin()) {
                    // A guest tapping a VIP item gets no playback; instead an event asks for the
                    // login flow.
                    LiveEventBus.get<Boolean>("aliylogin").post(true)
                } else if (MyApp.instance.user_2.isvip.toInt() == 1) {
                    // Logged-in VIP members can play every item.
                    play(type, list, position)
                } else if (issingle && MyApp.instance.user_2.isshare.toDouble().toInt() == 1) {
                    // 开通会员弹窗，可分享解锁
                    kaiTongVipDialog!!.show()
                    // The agree handler is set again on each tap, so its closures hold the item
                    // and position that were tapped this time.
                    kaiTongVipDialog!!.setAgreeClick {
                        kaiTongVipDialog!!.dismiss()
                        val shareDialog = ShareDialog(this@NatureActivity)
                        shareDialog.show()
                        shareDialog.findViewById<Button>(R.id.toweixin).setOnClickListener {
                            // On success, WeChatShareSaved records the share for this item; errors
                            // are logged and cancels are ignored.
                            Social.share(this@NatureActivity, PlatformType.WEIXIN,
                                BitmapFactory.decodeResource(this@NatureActivity.resources, R.mipmap.logo11),
                                "发现一个治愈系的声音，和我一起来听~",
                                Url.baseUrl + "index/index/share",
                                null, null, null, null, null, null, null, "助你安然入眠~", null, null,
                                WeChatShareSaved(singleClass, this@NatureActivity, position),
                                ShareErrorLogged,
                                ShareCancelIgnored
                            )
                            shareDialog.dismiss()
                        }
                        shareDialog.findViewById<Button>(R.id.tocircle).setOnClickListener {
                            // The same share goes to the Moments timeline, and MomentsShareSaved
                            // posts the same save request.
                            Social.share(this@NatureActivity, PlatformType.WEIXIN_CIRCLE,
                                BitmapFactory.decodeResource(this@NatureActivity.resources, R.mipmap.logo11),
                                "发现一个治愈系的声音，和我一起来听~",
                                Url.baseUrl + "index/index/share",
                                null, null, null, null, null, null, null, "助你安然入眠~", null, null,
                                MomentsShareSaved(this@NatureActivity, singleClass, position),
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
                        // Declining the share offer leads to the membership purchase screen.
                        startActivity(Intent(this@NatureActivity, VipChargeActivity::class.java))
                        kaiTongVipDialog!!.dismiss()
                    }
                } else {
                    // A non-member who cannot unlock by sharing goes straight to purchase.
                    startActivity(Intent(this@NatureActivity, VipChargeActivity::class.java))
                }
            }
        })

        tabs = arrayListOf(findViewById<TextView>(R.id.tabnature), findViewById<TextView>(R.id.tabmeditation), findViewById<TextView>(R.id.tabvip))
        for (i in tabs.indices) {
            // i is captured per iteration, so each tab header selects its own index.
            tabs[i].setOnClickListener { selectTab(i) }
        }
        handler = NoOpHandler()
        // A category id greater than 0 in the intent forces the nature tab, whatever tabindex was
        // passed, because only that tab uses subindex.
        selectTab(if (subindex > 0) 0 else tabindex)
    }

    /**
     * Switching tabs recolours the headers, empties the picker and reloads the list for the chosen
     * tab; the picker row is hidden for VIP because that tab has no sub-choices.
     */
    fun selectTab(index: Int) {
        tabindex = index
        for (i in tabs.indices) {
            tabs[i].setTextColor(Color.parseColor(if (i == index) "#489A7E" else "#ffffff"))
        }
        pickindex = 0
        pickerAdapter!!.clear()
        findViewById<RecyclerView>(R.id.pickerlist).visibility = if (index == 2) View.GONE else View.VISIBLE
        when (index) {
            0 -> {
                // The nature grid is set up empty first, and getNatureType later fills the picker
                // and picks a category, which loads the tracks.
                showList(1)
                getNatureType()
            }
            1 -> {
                // Meditation has two fixed entries: position 0 loads single sessions and position
                // 1 loads courses.
                pickerAdapter!!.add(arrayListOf("单节冥想", "系列课程"))
                pick(0)
            }
            else -> {
                // VIP tracks count as single items, so sharing can unlock them.
                issingle = true
                showList(2)
                getVipList()
            }
        }
    }

    fun pick(position: Int) {
        // Rejects -1 and, on the nature tab, positions past the loaded categories; on the
        // meditation tab any position above 0 means courses.
        if (position < 0 || (tabindex == 0 && position >= subtitles.size)) return
        pickindex = position
        val pickerlist = findViewById<RecyclerView>(R.id.pickerlist)
        // Only the children attached now are recoloured; the attach listener handles the ones that
        // scroll in later.
        for (i in 0 until pickerlist.childCount) {
            val child = pickerlist.getChildAt(i)
            child.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(if (pickerlist.getChildAdapterPosition(child) == position) "#489A7E" else "#ffffff"))
        }
        if (tabindex == 0) {
            issingle = false
            showList(1)
            // The category id is passed as it came from the server, so the list loads for the
            // category at this position.
            getNatureList(subtitles[position].getId().toString())
        } else if (position == 0) {
            issingle = true
            showList(2)
            getSingleClassList()
        } else {
            issingle = false
            showList(3)
            getMultiClassList()
        }
    }

    // type 1 自然音宫格, 2 单节/VIP列表, 3 课程列表
    fun showList(type: Int) {
        val musiclist = findViewById<RecyclerView>(R.id.musiclist)
        // Disposing before clear() keeps a slower response for the previous selection from adding
        // its items to the list now shown.
        listRequest?.dispose()
        musicAdapter!!.clear()
        musicAdapter!!.updateType(type)
        // Type 1 uses a three-column grid and the others a vertical list; the adapter is set again
        // so that rows rebind under the new type and layout.
        musiclist.layoutManager = if (type == 1) GridLayoutManager(this, 3) else LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        musiclist.adapter = musicAdapter
    }

    /**
     * Opens the player with the whole list and the tapped index. The bundle's "type" is always 1,
     * classtype 1 is added only for lists that are not nature sounds, and fromNature is true only
     * for type 1.
     */
    fun play(type: Int, list: ArrayList<SingleClass>, position: Int) {
        val bundle = Bundle()
        bundle.putInt("type", 1)
        bundle.putInt("position", position)
        if (type != 1) {
            bundle.putInt("classtype", 1)
        }
        bundle.putSerializable("bean", list)
        bundle.putBoolean("fromNature", type == 1)
        startActivity(Intent(this, PlayMusicActivity::class.java).putExtras(bundle))
    }

    fun getNatureType() {
        // The request is kept in listRequest so that a tab switch can cancel it before it answers.
        listRequest = RxHttp.get("api/Music/nature_audio_type")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                // Ignored if the user left the nature tab before the answer arrived.
                if (it.status == 1 && tabindex == 0) {
                    // data is serialised back to JSON and parsed into beans, because the response
                    // type holds it untyped.
                    subtitles = JSON.parseArray(JSON.toJSONString(it.data), NatureSubTitle::class.java)
                    val names = ArrayList<String>()
                    var index = 0
                    for (i in subtitles.indices) {
                        names.add(subtitles[i].getCate_name().toString())
                        // Ids are compared as numbers, so an id of "3.0" matches subindex 3; when
                        // nothing matches, the first category is picked.
                        if (subtitles[i].getId().toString().toDoubleOrNull()?.toInt() == subindex) {
                            index = i
                        }
                    }
                    pickerAdapter!!.add(names)
                    if (subtitles.isNotEmpty()) {
                        // With no categories nothing is picked, so the grid stays empty.
                        pick(index)
                    }
                }
            }, {
            })
    }

    fun getNatureList(id: String) {
        // Only the first page of the category is requested.
        listRequest = RxHttp.postForm("api/Music/nature_list")
            .add("pid", id)
            .add("page", 1)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    val musicData = JSON.parseObject(JSON.toJSONString(it.data), MusicData::class.java)
                    // The list is added to whatever adapter state exists now; showList cleared it
                    // when this request was made.
                    musicAdapter!!.add(musicData.list)
                }
            }, {
            })
    }

    fun getSingleClassList() {
        // Single meditation sessions, first page only, marked as sound type "2".
        listRequest = RxHttp.postForm("api/Music/audio_list")
            .add("sound_type", "2")
            .add("page", "1")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    val musicData = JSON.parseObject(JSON.toJSONString(it.data), MusicData::class.java)
                    musicAdapter!!.add(musicData.list)
                }
            }, {
            })
    }

    fun getMultiClassList() {
        // Meditation courses; each row opens MeditationClassActivity instead of the player.
        listRequest = RxHttp.postForm("api/Music/audio_more_list")
            .add("sound_type", "2")
            .add("page", "1")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    val musicData = JSON.parseObject(JSON.toJSONString(it.data), MusicData::class.java)
                    musicAdapter!!.add(musicData.list)
                }
            }, {
            })
    }

    fun getVipList() {
        listRequest = RxHttp.postForm("api/User/vip_audio")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    // This endpoint's data is a bare array of items, not an object holding a list,
                    // so it is parsed as an array and copied into an ArrayList for the adapter.
                    val list = JSON.parseArray(JSON.toJSONString(it.data), SingleClass::class.java)
                    musicAdapter!!.add(ArrayList(list))
                }
            }, {
            })
    }

    /**
     * Records a share on the server. On success it shows the server message, marks the item at
     * position as a trial so the next tap plays it, and refreshes the stored user info.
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
                    // The bound check is there because the list may have been cleared or replaced
                    // since the share began.
                    if (position < musicAdapter!!.list.size) {
                        musicAdapter!!.list[position].is_audition = "1"
                        musicAdapter!!.notifyItemChanged(position)
                    }
                    refreshinfo()
                }
            }, {
            })
    }

    /**
     * Fetches the current user and writes the token and the serialised user into the shared
     * preferences. Config.editor must be set before this runs, or the !! throws.
     */
    fun refreshinfo() {
        RxHttp.postForm("api/User/my")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    val myInfo = JSON.parseObject(JSON.toJSONString(it.data), MyInfo::class.java)
                    Config.editor!!.putString("token", myInfo.token)
                    Config.editor!!.putString("user", JSON.toJSONString(myInfo))
                    // commit() writes synchronously, so later reads of "user" see the new copy.
                    Config.editor!!.commit()
                }
            }, {
            })
    }

    /**
     * Success callback for a WeChat share. It saves the share only if the screen still shows a
     * single-item list, and it converts the id through Double to strip any decimal; for example,
     * "12.0" becomes "12".
     */
    internal class WeChatShareSaved(private val singleClass: SingleClass, private val activity: NatureActivity, val position: Int) : Function1<PlatformType, Unit> {

        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it) + " " + singleClass.id)
            if (activity.issingle) {
                activity.saveshare(singleClass.id.toDouble().toInt().toString(), "1", "1", position)
            }
        }
    }

    /**
     * Error callback for shares; it only logs the message.
     */
    internal object ShareErrorLogged : Function3<PlatformType, Int, String?, Unit> {

        override fun invoke(type: PlatformType, i: Int, s: String?) {
            Log.e("--", s.toString())
        }
    }

    /**
     * Cancel callback for shares; cancelling changes nothing.
     */
    internal object ShareCancelIgnored : Function1<PlatformType, Unit> {

        override fun invoke(it: PlatformType) {
        }
    }

    /**
     * Success callback for a Moments share, with the same issingle check and the same save
     * arguments as the WeChat one.
     */
    internal class MomentsShareSaved(private val activity: NatureActivity, private val singleClass: SingleClass, private val position: Int) : Function1<PlatformType, Unit> {

        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it))
            if (activity.issingle) {
                activity.saveshare(singleClass.id.toDouble().toInt().toString(), "1", "1", position)
            }
        }
    }

    class NoOpHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
            }

            when (msg.what) {
            }
        }
    }
}
