/*
 * Shows the alarm ring list and saves the user's choice both locally and on the server. onCreate
 * builds one Ring per entry by reading MyApp.instance.ids and MyApp.instance.ringnames at the same
 * index, so ringnames must be at least as long as ids. It marks the stored ring as selected and
 * hands the list to RingAdapter. A tap writes the ring id to the "ring" preference and then calls
 * saveRing with the row position.
 */
package com.dorromex.zhsm.sleep

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.sleep.adapter.RingAdapter
import com.dorromex.zhsm.sleep.bean.Ring
import com.dorromex.zhsm.utils.Response
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rxhttp.RxHttp

//闹钟铃声
class SleepRingActivity : AppCompatActivity() {
    /**
     * Set once in onCreate; the later calls use !! and so rely on onCreate having run first.
     */
    var ringAdapter: RingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_ring)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        ringAdapter = RingAdapter(this)
        val rings = ArrayList<Ring>()
        // ids and ringnames are parallel arrays, and position i in both describes the same ring.
        for (i in MyApp.instance.ids.indices) {
            val ring = Ring()
            ring.id = MyApp.instance.ids[i]
            ring.name = MyApp.instance.ringnames[i]
            rings.add(ring)
        }
        // indexOf returns -1 when the stored id is not in ids, and Math.max turns that into 0. For
        // example, a stored "x.mp3" that is absent from the list selects the first row instead of
        // none.
        ringAdapter!!.lastIndex = Math.max(0, MyApp.instance.ids.indexOf(Config.sharedpreference!!.getString("ring", "alarm1.mp3").toString()))
        findViewById<RecyclerView>(R.id.ringlist).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.ringlist).adapter = ringAdapter
        ringAdapter!!.add(rings)
        ringAdapter!!.setOnItemClickListener(object : RingAdapter.ItemClickListener {
            override fun click(id: String, position: Int) {
                // RingService 播放的铃声
                Config.editor!!.putString("ring", id)
                // commit writes synchronously, so the new id is stored before the upload starts.
                Config.editor!!.commit()
                // The position is sent rather than the id, so the server's value means a row of
                // ids in this order.
                saveRing(position)
            }
        })
    }

    /**
     * The posted clock_ringing is the list position as text. Both handlers are empty, so the
     * result is not read and the local preference stays as written either way. life(this) ties the
     * subscription to this activity's lifecycle.
     */
    fun saveRing(position: Int) {
        RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("clock_ringing", position.toString())
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
            }, {
            })
    }
}
