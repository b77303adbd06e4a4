/*
 * Shows the account security screen. Both onCreate and onResume fetch the user's info and fill the
 * phone row. The phone row opens ChangePhoneActivity. The cancel-account row opens a dialog whose
 * confirm button posts an account deletion request. On success, the screen closes, the stored
 * token and user entries are cleared, and two events are broadcast for other screens.
 */
package com.dorromex.zhsm.my

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.ZhuXiaoDialog
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.Response
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import rxhttp.RxHttp

class SafeActivity : AppCompatActivity() {

    /**
     * Created in onCreate; the click handler and logout assert it is non-null.
     */
    var zhuXiaoDialog: ZhuXiaoDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe)
        zhuXiaoDialog= ZhuXiaoDialog(this)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        GetMyInfoUtil().getinfo {
            runOnUiThread {
                findViewById<TextView>(R.id.phoneTitle).text=if(it.phone.isNullOrEmpty()) "绑定手机号" else "更换手机号"
                findViewById<TextView>(R.id.rightphone).text=it.phone
            }
        }
        findViewById<RelativeLayout>(R.id.changephone).setOnClickListener {
            startActivity(Intent(this,ChangePhoneActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.zhuxiao).setOnClickListener {
            zhuXiaoDialog!!.show()
            zhuXiaoDialog!!.setSubmitClick {
                logout()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again here so the phone row updates after returning from ChangePhoneActivity;
        // because onResume follows onCreate, the first launch fetches twice.
        GetMyInfoUtil().getinfo {
            runOnUiThread {
                findViewById<TextView>(R.id.phoneTitle).text=if(it.phone.isNullOrEmpty()) "绑定手机号" else "更换手机号"
                findViewById<TextView>(R.id.rightphone).text=it.phone
            }
        }
    }
    fun logout() {
        val det = RxHttp.postForm("api/User/del_user")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
        // life(this) binds the subscription to this activity's lifecycle.
        det.life(this)
            .subscribe(Consumer<Response<*>> { res: Response<*> ->
                if (res.status == 1) {
                    zhuXiaoDialog!!.dismiss()
                    finish()
                    Config.editor!!.remove("token")
                    Config.editor!!.remove("user") //移除用户信息缓存
                    // commit writes synchronously, so the entries are gone before the events are
                    // posted.
                    Config.editor!!.commit()
                    LiveEventBus.get<Boolean>("quitlogin").post(true)
                    LiveEventBus.get<Boolean>("zhuxiao").post(true)
                } else {
                    Log.e("----", "error")
                }
            }, Consumer { Log.e("----", "error") })
    }
}
