/*
 * Settings screen that routes each row tap to another activity, a web page, a confirmation dialog,
 * cache clearing or logout. onCreate creates both dialog fields before wiring any listener, and
 * the listeners use them with !!, so that order must hold. The cached-data size label is filled at
 * startup and refreshed after a clear. Logout and the "zhuxiao" event both end this screen through
 * LiveEventBus.
 */
package com.dorromex.zhsm.my

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.QQKefuDialog
import com.dorromex.zhsm.dialog.ZhuXiaoDialog
import com.dorromex.zhsm.utils.CacheDataManager
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.web.WebActivity
import com.luck.picture.lib.tools.ToastUtils
import kotlinx.android.synthetic.main.activity_setting.*

//设置
class SettingActivity : AppCompatActivity() {
    var qqKefuDialog: QQKefuDialog? = null
    var zhuXiaoDialog: ZhuXiaoDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Any post on "zhuxiao" closes this screen; the posted value is ignored, and observing
        // with this ties the subscription to the activity lifecycle.
        LiveEventBus.get<Boolean>("zhuxiao").observe(this, Observer<Boolean> {
            finish()
        })
        back.setOnClickListener { finish() }
        qqKefuDialog = QQKefuDialog(this)
        zhuXiaoDialog = ZhuXiaoDialog(this)
        wsxx.setOnClickListener {
            startActivity(Intent(this, PerfectInformationActivity::class.java))
        }
        zhyaq.setOnClickListener {
            startActivity(Intent(this, SafeActivity::class.java))
        }
        tzsz.setOnClickListener {
            startActivity(Intent(this, NotifySetActivity::class.java))
        }
        qkefu.setOnClickListener { qqKefuDialog!!.show() }
        ysxy.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("title", "隐私协议")
            bundle.putString("url", Url.baseUrl + "index/index/agreement?id=2")
            startActivity(Intent(this, WebActivity::class.java).putExtras(bundle))
        }
        qlhc.setOnClickListener {
            // A fresh dialog per tap, not the shared zhuXiaoDialog, so this text and submit
            // listener never overwrite the logout ones.
            val dialog = ZhuXiaoDialog(this)
            dialog.show()
            dialog.findViewById<TextView>(R.id.content).text = "确定要清楚缓存"
            dialog.findViewById<TextView>(R.id.noagree).setOnClickListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.submit).setOnClickListener{
                CacheDataManager.clearAllCache(this)
                // The size is recomputed after clearing so the label shows what remains rather
                // than the old figure.
                filenum.text = CacheDataManager.getTotalCacheSize(this)
                dialog.dismiss()
                ToastUtils.s(this, "清楚缓存成功")
            }
        }
        fwtk.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("title", "服务条款")
            bundle.putString("url", Url.baseUrl + "index/index/agreement?id=1")
            startActivity(Intent(this, WebActivity::class.java).putExtras(bundle))
        }
        about.setOnClickListener{
            startActivity(Intent(this,AboutActivity::class.java))
        }
        logout.setOnClickListener {
            zhuXiaoDialog!!.show()
            zhuXiaoDialog!!.findViewById<TextView>(R.id.content).text = "确定要退出登录吗？"
            // Each logout tap reassigns the submit listener on the shared dialog, replacing the
            // previous one rather than stacking.
            zhuXiaoDialog!!.findViewById<TextView>(R.id.submit).setOnClickListener{
                Config.editor!!.remove("token")
                Config.editor!!.remove("user")
                // The two removals reach storage only once commit runs, and commit writes
                // synchronously before the event below fires.
                Config.editor!!.commit()
                zhuXiaoDialog!!.dismiss()
                // Broadcasts the logout on "quitlogin" before this screen finishes.
                LiveEventBus.get<Boolean>("quitlogin").post(true)
                finish()
            }
        }
        filenum.text = CacheDataManager.getTotalCacheSize(this)
    }
}
