/*
 * Shows the membership purchase screen: it loads the user's profile, the VIP price tiers and a
 * grid of member audio items, lets the user pick a tier and a payment method, and then starts
 * either a new purchase or a renewal. refresh picks the mode by writing one of two labels onto the
 * kaitong button, and the submit handler reads that label back to call either pay or xufei. The
 * tier index type, set by the three tier cards, selects an entry of vipPrices, which getprice
 * fills. Both payment paths get an order from the server and pass it either to Alipay on a worker
 * thread or to the WeChat payment call, whose outcomes come back through the nested callback
 * types.
 */
package com.dorromex.zhsm.vip

import android.graphics.Paint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.PayTypeDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.nature.MeditaionSingleActivity
import com.dorromex.zhsm.nature.NatureActivity
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.utils.HttpResult
import com.dorromex.zhsm.utils.HttpUtils
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.adpter.VIPHelpSleepAdapter
import com.dorromex.zhsm.vip.bean.VipPrice
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.FormBody

import rxhttp.RxHttp

class VipChargeActivity : AppCompatActivity() {
    /**
     * Price tiers in server order; index 0, 1 and 2 back the onemonth, threemonth and oneyear
     * cards. The list stays empty until getprice succeeds.
     */
    var vipPrices=ArrayList<VipPrice>()
    var payTypeDialog:PayTypeDialog?=null
    /**
     * Selected tier index into vipPrices: 0 for onemonth (the default, matching the card
     * highlighted in onCreate), 1 for threemonth, 2 for oneyear.
     */
    var type=0
    var vipHelpSleepAdapter:VIPHelpSleepAdapter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_charge)
        findViewById<ImageView>(R.id.back).setOnClickListener{
            finish()
        }
        payTypeDialog= PayTypeDialog(this)
        // getlist is called before the adapter is created below. Its result is delivered on the
        // main thread through observeOn, so the callback cannot run until onCreate returns, and by
        // then vipHelpSleepAdapter is set.
        refresh()
        getprice()
        getlist()
        findViewById<RecyclerView>(R.id.vipmusiclist).layoutManager=GridLayoutManager(this,2)
        vipHelpSleepAdapter= VIPHelpSleepAdapter(this)
        findViewById<RecyclerView>(R.id.vipmusiclist).adapter=vipHelpSleepAdapter
        vipHelpSleepAdapter!!.setOnItemClickListener(object :VIPHelpSleepAdapter.ItemClickListener{
            override fun click(position: Int) {
                // Passes the clicked item from the adapter's list as the bean extra, so that item
                // type must be accepted by an Intent extra.
                startActivity(Intent(this@VipChargeActivity,MeditaionSingleActivity::class.java).putExtra("bean",vipHelpSleepAdapter!!.list.get(position)))
            }

        })
        // Highlights the first card at start so the screen agrees with the initial type of 0.
        findViewById<LinearLayout>(R.id.onemonth).setBackgroundResource(R.drawable.vip_item_s_shape)
        // Each card click repaints all three backgrounds so exactly one shows the selected shape,
        // then records that card's tier index.
        findViewById<LinearLayout>(R.id.onemonth).setOnClickListener{
            findViewById<LinearLayout>(R.id.onemonth).setBackgroundResource(R.drawable.vip_item_s_shape)
            findViewById<LinearLayout>(R.id.threemonth).setBackgroundResource(R.drawable.vip_item_shape)
            findViewById<LinearLayout>(R.id.oneyear).setBackgroundResource(R.drawable.vip_item_shape)
            type=0
        }
        findViewById<LinearLayout>(R.id.threemonth).setOnClickListener{
            findViewById<LinearLayout>(R.id.onemonth).setBackgroundResource(R.drawable.vip_item_shape)
            findViewById<LinearLayout>(R.id.threemonth).setBackgroundResource(R.drawable.vip_item_s_shape)
            findViewById<LinearLayout>(R.id.oneyear).setBackgroundResource(R.drawable.vip_item_shape)
            type=1
        }
        findViewById<LinearLayout>(R.id.oneyear).setOnClickListener{
            findViewById<LinearLayout>(R.id.onemonth).setBackgroundResource(R.drawable.vip_item_shape)
            findViewById<LinearLayout>(R.id.threemonth).setBackgroundResource(R.drawable.vip_item_shape)
            findViewById<LinearLayout>(R.id.oneyear).setBackgroundResource(R.drawable.vip_item_s_shape)
            type=2
        }
        findViewById<Button>(R.id.kaitong).setOnClickListener{
            payTypeDialog!!.show()
            // The submit listener is set again each time the dialog opens. Each assignment
            // replaces the previous one, so one submit runs one handler.
            payTypeDialog!!.findViewById<TextView>(R.id.submit).setOnClickListener{
                payTypeDialog!!.dismiss()
                // The button label, written by refresh, picks the flow: the member label leads to
                // a renewal, the non-member label to a new purchase. If the label matches neither
                // string, submitting only closes the dialog.
                if(findViewById<Button>(R.id.kaitong).getText()=="立即续费"){
                    xufei(payTypeDialog!!.paytype.toString())
                }
                if(findViewById<Button>(R.id.kaitong).getText()=="立即开通"){
                    // Sends the chosen tier's price, length and id. For example, after tapping
                    // threemonth, type is 1 and all three values come from vipPrices[1], so
                    // getprice must already have filled that index.
                    pay(payTypeDialog!!.paytype.toString(),vipPrices.get(type).price,vipPrices.get(type).vip_time,vipPrices.get(type).id)
                }
            }


        }
        findViewById<TextView>(R.id.vipmore).setOnClickListener{
            startActivity(Intent(this,NatureActivity::class.java).putExtra("tabindex",2))
        }

    }

    /**
     * Fetches the profile with the stored token (an empty string if none is stored) and rebuilds
     * the header and the member or non-member layout. It is called again after a successful Alipay
     * payment, from a worker thread, and after a WeChat failure, so all view work is posted
     * through runOnUiThread.
     */
    fun refresh(){
        HttpUtils().request(Url.baseUrl + "api/User/my", FormBody.Builder()
            .add("token", Config.sharedpreference!!.getString("token", "").toString())
            .build()){
            var result = JSON.parseObject(it,HttpResult::class.java)
            // Only status 1 is handled; any other status leaves the screen unchanged.
            if(result.status == 1){
                var myinfo = JSON.parseObject(result.data.toString(), MyInfo::class.java)
                runOnUiThread{
                    // The avatar is loaded only when non-empty; Glide shows default_avatar as the
                    // placeholder and on error.
                    if(myinfo.avatar != null && myinfo.avatar.isNotEmpty()){
                        Glide.with(this)
                            .load(myinfo.avatar)
                            .apply(RequestOptions.circleCropTransform())
                            .placeholder(R.mipmap.default_avatar)
                            .error(R.mipmap.default_avatar)
                            .into(findViewById<ImageView>(R.id.head))
                    }
                    findViewById<TextView>(R.id.nickname).setText(myinfo.nickname)
                    Log.e("--isvip",myinfo.isvip.toString())
                    // Members get the card background, level, end date, renewal label and member
                    // benefit box. The else branch sets the purchase label and the non-member hint
                    // and box visibilities.
                    if(myinfo.isvip.toInt()==1){
                        findViewById<LinearLayout>(R.id.lltop).setBackgroundResource(R.mipmap.vip_card)
                        findViewById<TextView>(R.id.viphint).visibility=View.GONE
                        findViewById<TextView>(R.id.viptype).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.viptype).setText(myinfo.vip_level)
                        findViewById<TextView>(R.id.viptime).visibility=View.VISIBLE
                        if(myinfo.vip_endtime!=null&&myinfo.vip_endtime.length!=0){
                            val sdf= SimpleDateFormat("yyyy-MM-dd")
                            // vip_endtime is read as seconds and scaled to milliseconds for Date,
                            // e.g. 86400 becomes 86,400,000 ms. The text is formatted in the
                            // device's default time zone.
                            val date= Date(myinfo.vip_endtime.toLong()*1000);
                            findViewById<TextView>(R.id.viptime).setText(sdf.format(date))
                        }

                        // The submit handler compares against this exact text to choose xufei.
                        findViewById<Button>(R.id.kaitong).setText("立即续费")
                        findViewById<TextView>(R.id.hint).visibility=View.GONE
                        findViewById<LinearLayout>(R.id.chargebox).visibility=View.GONE
                        findViewById<LinearLayout>(R.id.quanyibox1).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.quanyibox).visibility=View.GONE
                        findViewById<TextView>(R.id.hint1).visibility=View.GONE
                        findViewById<TextView>(R.id.hint2).visibility=View.VISIBLE
                    }else{
                        findViewById<Button>(R.id.kaitong).setText("立即开通")
                        findViewById<TextView>(R.id.viphint).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.hint).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.chargebox).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.quanyibox).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.quanyibox1).visibility=View.GONE
                        findViewById<TextView>(R.id.hint1).visibility=View.VISIBLE
                        findViewById<TextView>(R.id.hint2).visibility=View.GONE
                    }
                }

            }
        }
    }

    /**
     * Loads the member audio items and passes them to the adapter's add. The response data is
     * serialized back to JSON and re-parsed to get typed SingleClass objects. life(this) ties the
     * request to this activity's lifecycle. The error consumer does nothing, so a failed request
     * leaves the grid as it was.
     */
    fun getlist() {
        RxHttp.postForm("api/User/vip_audio")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    Log.e("--", JSON.toJSONString(it.data))
                    var list = JSON.parseArray(JSON.toJSONString(it.data), SingleClass::class.java)
                    vipHelpSleepAdapter!!.add(list as ArrayList<SingleClass>)
                }
            }, {

            })

    }

    /**
     * Loads the price tiers and writes them into the three cards. The code reads indexes 0, 1 and
     * 2 directly, so the response is expected to hold at least three tiers in card order.
     */
    fun getprice(){
        RxHttp.postForm("api/Vip_pay/vipPrice")
            .add("type",2)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    Log.e("--vipprice", JSON.toJSONString(it.data))
                    var list = JSON.parseArray(JSON.toJSONString(it.data), VipPrice::class.java)
                    vipPrices=list as ArrayList<VipPrice>

                    Log.e("--",vipPrices.get(0).name)
                    // vip_time is parsed as a number and truncated, e.g. "3.00" becomes 3.0, then
                    // 3, then is shown with the month suffix.
                    findViewById<TextView>(R.id.s_m_name).setText(vipPrices.get(0).vip_time.toDouble().toInt()
                        .toString()+"个月")
                    // The first tier shows its price text unchanged with the per-month suffix. The
                    // other two tiers truncate theirs, e.g. "68.00" becomes 68.
                    findViewById<TextView>(R.id.s_m_money).setText(vipPrices.get(0).price+"元/月")
                    findViewById<TextView>(R.id.j_m_name).setText(vipPrices.get(1).vip_time.toDouble().toInt()
                        .toString()+"个月")
                    findViewById<TextView>(R.id.j_m_money).setText(vipPrices.get(1).price.toDouble().toInt().toString()+"元")
                    findViewById<TextView>(R.id.j_j_money).setText(vipPrices.get(1).avg_price+"元/月")
                    findViewById<TextView>(R.id.y_m_name).setText(vipPrices.get(2).vip_time.toDouble().toInt()
                        .toString()+"个月")
                    findViewById<TextView>(R.id.y_m_money).setText(vipPrices.get(2).price.toDouble().toInt().toString()+"元")
                    // ot_price is printed as a Double, so "198" shows as "198.0", and the next
                    // line draws it struck through.
                    findViewById<TextView>(R.id.yuanjia).setText(vipPrices.get(2).ot_price.toDouble().toString()+"元")
                    findViewById<TextView>(R.id.yuanjia).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                    findViewById<TextView>(R.id.y_m_j_money).setText(vipPrices.get(2).avg_price.toDouble().toString()+"元/月")
                }
            }, {

            })
    }

    /**
     * Creates a new-purchase order on the server and starts payment. Inside this method the
     * parameter type is the payment method string from the dialog, and it shadows the tier field
     * of the same name. On status 1 the response data becomes a JSONObject whose fields depend on
     * the method; any other status shows the server's info text.
     */
    fun pay(type:String,price:String,time:String,goodid:String){
        RxHttp.postForm("api/vip_pay/pay_vip")
            .add("pay_type",type)
            .add("price",price)
            .add("vip_time",time)
            .add("goods_id",goodid)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    Log.e("--",type+" "+JSON.toJSONString(it))
                    val  obj= JSON.parseObject(JSON.toJSONString(it.data));
                    // pay type 2 goes through Alipay, anything else through WeChat
                    if(type.toDouble().toInt()==2){
                        // The Alipay branch needs only the body field, which is passed unchanged
                        // to payV2.
                        val body =obj.getString("body");
                        // payV2 returns only when payment ends, so it runs on a new thread and its
                        // toasts are posted back with runOnUiThread.
                        Thread(Runnable {
                            val alipay = PayTask(this)
                            val result = alipay.payV2(body, true)
                            // Only resultStatus 9000 takes the success path. That path reloads the
                            // profile and posts true on the refreshinfo channel for other
                            // observers; every other status shows the failure toast.
                            if (result.get("resultStatus") == "9000") {
                                runOnUiThread {
                                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                                }
                                refresh()
                                LiveEventBus.get<Boolean>("refreshinfo").post(true)
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                            Log.e("--",result.toString())
                        }).start()
                    }

                    else{
                        // The WeChat branch reads seven order fields and passes them to Social.pay
                        // together with the three callback objects defined below.
                        val  appid =obj.getString("appid");
                        val  partnerid = obj.getString("partnerid");
                        val  prepayid = obj.getString("prepayid");
                        val  noncestr = obj.getString("noncestr");
                        val  timestamp = obj.getString("timestamp");
                        val  `package` = obj.getString("package");
                        val  sign = obj.getString("sign");
                        Social.pay(this, PlatformType.WEIXIN, appid, noncestr, `package`, partnerid, prepayid, timestamp, sign, -1, null, null, null, null,WeChatPaid, WeChatPayFailed(this), WeChatPayCancelled(this))
                    }

                }else{
                    // This subscriber already runs on the main thread because of observeOn, so
                    // runOnUiThread runs the toast at once.
                    runOnUiThread {
                        Toast.makeText(this,it.info, Toast.LENGTH_SHORT).show()
                    }
                }
            }, {

            })
    }

    /**
     * Requests a renewal order. The server gets only device_type and the payment method, with no
     * tier or price, so the tier cards do not affect renewals. The data is parsed and branched as
     * in pay: method 2 goes through Alipay, any other value through WeChat. "2" and "2.0" both
     * reach the Alipay branch because the value is parsed as a Double first.
     */
    fun xufei(type:String){
        RxHttp.postForm("api/vip_pay/renew_vip")
            .add("device_type","2")
            .add("pay_type",type)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                Log.e("--",JSON.toJSONString(it))
                val  obj= JSON.parseObject(JSON.toJSONString(it.data));
                // pay type 2 goes through Alipay, anything else through WeChat
                if(type.toDouble().toInt()==2){
                    val body =obj.getString("body");
                    // Same worker-thread Alipay flow as in pay; a success reloads the profile so
                    // the new end date shows.
                    Thread(Runnable {
                        val alipay = PayTask(this)
                        val result = alipay.payV2(body, true)
                        if (result.get("resultStatus") == "9000") {
                            runOnUiThread {
                                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                            }
                            refresh()
                            LiveEventBus.get<Boolean>("refreshinfo").post(true)
                        } else {
                            runOnUiThread {
                                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                        Log.e("--",result.toString())
                    }).start()
                }

                else{
                    val  appid =obj.getString("appid");
                    val  partnerid = obj.getString("partnerid");
                    val  prepayid = obj.getString("prepayid");
                    val  noncestr = obj.getString("noncestr");
                    val  timestamp = obj.getString("timestamp");
                    val  `package` = obj.getString("package");
                    val  sign = obj.getString("sign");
                    Social.pay(this, PlatformType.WEIXIN, appid, noncestr, `package`, partnerid, prepayid, timestamp, sign, -1, null, null, null, null,WeChatPaid, WeChatPayFailed(this), WeChatPayCancelled(this))
                }
            }, {

            })
    }

    /**
     * Success callback for the WeChat payment, written as a function-type object; it only logs the
     * platform.
     */
    internal object WeChatPaid : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", it.toString());
        }
    }

    /**
     * Failure callback that keeps the activity so it can toast on the main thread, reload the
     * profile and post true on refreshinfo. The error text s is only logged.
     */
    internal class WeChatPayFailed(
        private val activity: VipChargeActivity
    ) : (PlatformType, Int, String?) -> Unit {
        override fun invoke(
            platformType: PlatformType,
            i: Int,
            s: String?
        ) {
            Log.e("--err", s.toString());
            activity.runOnUiThread {
                Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();

            }
            activity.refresh()
            LiveEventBus.get<Boolean>("refreshinfo")
                .post(true)
        }
    }

    /**
     * Cancellation callback; it shows the same failure toast but neither reloads the profile nor
     * posts an event.
     */
    internal class WeChatPayCancelled(
        private val activity: VipChargeActivity
    ) : (PlatformType) -> Unit {
        override fun invoke(
            it: PlatformType
        ) {
            Log.e("--cancel", it.toString())
            activity.runOnUiThread {
                Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
