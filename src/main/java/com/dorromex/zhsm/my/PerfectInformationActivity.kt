/*
 * Shows the user's profile and lets them change avatar, nickname, gender, birthday and area.
 * onCreate builds the dialogs and wires each profile row to one of them. Each confirmed change
 * posts a single field to api/User/edit_user, and a response with status 1 calls getMyInfo, which
 * reloads the profile and repaints the views. A new avatar comes from the camera or the gallery
 * through the nested callback classes, which show it at once, upload it and then call editAvatar.
 * The area picker loads the city list page by page, with CitySelected and the submit handler
 * sharing the page and city fields.
 */
package com.dorromex.zhsm.my

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.PermissionChecker

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.dialog.AreaDialog
import com.dorromex.zhsm.dialog.BirthDialog
import com.dorromex.zhsm.dialog.EditNickDialog
import com.dorromex.zhsm.dialog.GenderDialog
import com.dorromex.zhsm.dialog.UploadDialog
import com.dorromex.zhsm.my.bean.City
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.GlideEngine
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.UploadImageUtils
import com.dorromex.zhsm.widget.WheelView2
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.makeramen.roundedimageview.RoundedImageView
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_perfect_information.*

import rxhttp.RxHttp

/**
 * The dialogs are public fields so the nested callback classes can reach them through their
 * activity reference.
 */
class PerfectInformationActivity : AppCompatActivity() {
    var uploadDialog: UploadDialog? = null
    var editNickDialog: EditNickDialog? = null
    var birthDialog: BirthDialog? = null
    var areaDialog: AreaDialog? = null
    var genderDialog: GenderDialog? = null
    /**
     * One-based page of the city list to request. Opening the area picker resets it to 1, and
     * CitySelected increments it.
     */
    var page = 1
    /**
     * Last item the area wheel reported through CitySelected. The area submit handler sends it, so
     * it stays empty until the wheel has reported a selection.
     */
    var city: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are set before super.onCreate and setContentView, so the layout is
        // created with translucent status and navigation bars.
        if (Build.VERSION.SDK_INT >= 19) {
            var window = getWindow()
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_information)
        // The nick and birth dialogs built here are reused on every click, while the gender and
        // area dialogs are rebuilt on each click below.
        uploadDialog = UploadDialog(this)
        editNickDialog = EditNickDialog(this)
        birthDialog = BirthDialog(this)
        areaDialog = AreaDialog(this)
        genderDialog = GenderDialog(this)
        back.setOnClickListener { finish() }
        getMyInfo()
        headbox.setOnClickListener {
            // requestPermissions returns at once, so the upload dialog opens in the same click
            // whatever the user answers.
            val permission = PermissionChecker.checkSelfPermission(
                this, Manifest.permission.CAMERA)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 申请权限
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
            }
            uploadDialog!!.show()
            // Both listeners are set again on every click, replacing the ones from the last click.
            uploadDialog!!.setToCameraClick(View.OnClickListener {
                // On Android Q and later, the callbacks read androidQToPath from the result rather
                // than path.
                PictureSelector.create(this@PerfectInformationActivity)
                    .openCamera(PictureMimeType.ofImage())
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .isAndroidQTransform(true)
                    .forResult(CameraPhotoTaken(this@PerfectInformationActivity))
            })
            // Only one image can be picked, and the callback reads just the first entry.
            uploadDialog!!.setToPhotoClick(View.OnClickListener {
                PictureSelector.create(this@PerfectInformationActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .isAndroidQTransform(true)
                    .maxSelectNum(1)
                    .forResult(GalleryPhotoPicked(this@PerfectInformationActivity))
            })
        }
        nick.setOnClickListener {
            editNickDialog!!.show()
            // The field is filled with the cached nickname from MyApp each time the dialog opens.
            var editnick = editNickDialog!!.findViewById<EditText>(R.id.editnick)
            editnick.setText(MyApp.instance.user_2.nickname)
            // The nickname is only sent when the dialog's isCancel flag is false, so closing it
            // another way posts nothing.
            editNickDialog!!.setOnCancelListener(DialogInterface.OnCancelListener {
                if (!editNickDialog!!.isCancel){
                    Log.e("--",editNickDialog!!.nick)
                    editNick(editNickDialog!!.nick)
                }
            })
        }
        gender.setOnClickListener {
            // Each click builds a fresh GenderDialog, so no choice carries over from the last
            // opening.
            genderDialog= GenderDialog(this)
            genderDialog!!.show()
            genderDialog!!.setOnCancelListener(DialogInterface.OnCancelListener {
                if (!genderDialog!!.isCancel){
                    Log.e("--",gender.toString())
                    editGender(genderDialog!!.gender)
                }

            })

        }
        birth.setOnClickListener {
            birthDialog!!.show()
            birthDialog!!.setSubmitClick(View.OnClickListener {
                birthDialog!!.dismiss()

                var yy = birthDialog!!.yy
                var ym = birthDialog!!.ym
                // Chinese month names map to two-digit numbers, and any other value passes through
                // as it is. For example, yy "1990", ym "三月" and yd "15" give "1990-03-15". The day
                // is not padded.
                when(ym){
                    "一月"->ym="01"
                    "二月"->ym="02"
                    "三月"->ym="03"
                    "四月"->ym="04"
                    "五月"->ym="05"
                    "六月"->ym="06"
                    "七月"->ym="07"
                    "八月"->ym="08"
                    "九月"->ym="09"
                    "十月"->ym="10"
                    "十一月"->ym="11"
                    "十二月"->ym="12"
                }
                var yd = birthDialog!!.yd
                editBirth("$yy-$ym-$yd")
                Log.e("--","$yy-$ym-$yd")
            })
        }
        area.setOnClickListener {
            // getCity is asynchronous, so its response lands on the new AreaDialog made on the
            // next lines, not on the old one.
            page = 1
            getCity()
            areaDialog = AreaDialog(this)
            areaDialog!!.show()
        }
    }

    /**
     * Picture results do not come back here. They arrive through the OnResultCallbackListener
     * objects passed to forResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Posts the current page, turns each returned City into its name, and passes the names to the
     * dialog together with the dialog's current area count. The wheel and submit listeners are set
     * again after every page. On submit, the last selected city is sent and the dialog is reset to
     * position 1. A failed request is ignored.
     */
    fun getCity(){
        RxHttp.postForm("api/City/city_list")
            .add("page", page)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                Log.e("--", JSON.toJSONString(response))
                var list_city = arrayListOf<String?>()
                // response.data is serialised back to JSON and parsed again as a list of City.
                var list =
                    JSON.parseArray(JSON.toJSONString(response.data), City::class.java) as ArrayList<City>
                for (s in list) {
                    list_city.add(s.name)
                }
                runOnUiThread {
                    areaDialog!!.setCites(list_city, areaDialog!!.areas.size)
                    areaDialog!!.setWheelListener(CitySelected(this))
                    areaDialog!!.setSubmitClick(View.OnClickListener {
                        editArea(city)
                        areaDialog!!.dismiss()
                        areaDialog!!.setPosition(1)
                    })
                }
            }, { //网络请求失败

            })
    }
    /**
     * Sends the new nickname. A status of 1 reloads the profile so the view shows the saved value.
     */
    fun editNick(nick:String){
        RxHttp.postForm("api/User/edit_user")
            .add("nickname",nick)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                if (response.status==1){
                    getMyInfo()
                }
            }, { //网络请求失败

            })
    }
    /**
     * Unlike the other edits, this one does not reload the profile. The head view already shows
     * the local picture.
     */
    fun editAvatar(head:String){
        RxHttp.postForm("api/User/edit_user")
            .add("avatar",head)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                response.status
            }, { //网络请求失败

            })
    }
    /**
     * Sends the gender code. getMyInfo later shows 0, 1 and 2 as the three labels below.
     */
    fun editGender(gender:Int){
        RxHttp.postForm("api/User/edit_user")
            .add("user_sex",gender)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                if (response.status==1){
                    getMyInfo()
                }
            }, { //网络请求失败

            })
    }

    /**
     * Takes the year-month-day string built in the birthday submit handler.
     */
    fun editBirth(birth:String){
        RxHttp.postForm("api/User/edit_user")
            .add("user_birthday",birth)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                if (response.status==1){
                    getMyInfo()
                }
            }, { //网络请求失败

            })
    }

    /**
     * Sends the name stored in the city field by the area wheel.
     */
    fun editArea(city:String){
        RxHttp.postForm("api/User/edit_user")
            .add("city",city)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                if (response.status==1){
                    getMyInfo()
                }
            }, { //网络请求失败

            })
    }

    /**
     * Fetches the profile through GetMyInfoUtil and updates the views inside runOnUiThread, so the
     * callback may run on any thread.
     */
    fun getMyInfo(){
        GetMyInfoUtil().getinfo {
            Log.e("--my",JSON.toJSONString(it))
            runOnUiThread {
                Glide.with(this).asBitmap()
                    .load(it.avatar)
                    .apply(RequestOptions.circleCropTransform())
                    .into(head)
                nickname.text = it.nickname
                when(it.user_sex.toDouble().toInt()){
                    0-> sex.text = "保密"
                    1->sex.text = "男"
                    2->sex.text = "女"
                }
                // A missing or empty city shows a prompt to choose an area.
                if (it.city.isNullOrEmpty()){
                    cityarea.text = "请选择您所在的地区"
                }else{
                    cityarea.text = it.city
                }
                birthday.text = it.user_birthday
            }
        }
    }

    /**
     * Reads the file path from the media DATA column of the first row. Any exception, including
     * the one a null URI raises at contentUri!!, is caught and gives null. The cursor is closed in
     * every case.
     */
    fun getRealPathFromURI(context: Context, contentUri: Uri?): String? {
        var cursor: Cursor? = null
        return try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri!!, proj, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(column_index)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            cursor?.close()
        }
    }

    // Turns a file:// image URI into the matching content:// media URI when the image is indexed
    fun geturi(intent: Intent): Uri? {
        var uri = intent.data
        val type = intent.type
        // Only file-scheme URIs whose type contains "image/" are looked up. Any other URI is
        // returned unchanged. A null data or type throws.
        if ("file" == uri!!.scheme) {
            if (type!!.contains("image/")) {
                val filePath = uri.encodedPath
                if (filePath != null) {
                    val imagePath = Uri.decode(filePath)
                    val cr = this.contentResolver
                    val buff = StringBuffer()
                    // Builds the selection "(_data=?)", with the decoded path bound as its
                    // argument.
                    buff.append("(").append(MediaStore.Images.ImageColumns.DATA).append("=")
                        .append("?").append(")")
                    val cur: Cursor? = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Images.ImageColumns._ID),
                        buff.toString(), arrayOf(imagePath), null
                    )
                    var index = 0
                    cur!!.moveToFirst()
                    while (!cur.isAfterLast) {
                        index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID))
                        cur.moveToNext()
                    }
                    cur.close()
                    if (index != 0) {
                        val uri_temp = Uri
                            .parse("content://media/external/images/media/$index")
                        if (uri_temp != null) {
                            uri = uri_temp
                        }
                    }
                }
            }
        }
        return uri
    }

    //修改头像申请成功后回调
    class CameraPhotoTaken(private val activity: PerfectInformationActivity):OnResultCallbackListener<LocalMedia?>{
        override fun onResult(result: MutableList<LocalMedia?>?) {
            var picturepath = result?.get(0)!!.path
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                picturepath = result?.get(0)!!.androidQToPath
            }
            activity.runOnUiThread {
                activity.uploadDialog!!.dismiss()
                Glide.with(activity)
                    .load(picturepath)
                    .apply(RequestOptions.circleCropTransform())
                    .centerCrop()
                    .into(activity.findViewById<RoundedImageView>(R.id.head))
                // The upload is asynchronous. The server avatar changes only when this callback
                // receives the URL.
                UploadImageUtils.upload(activity, picturepath.toString()) { url ->
                    activity.editAvatar(url)
                }
            }

        }

        override fun onCancel() {

        }

    }

    //修改头像申请成功后回调
    class GalleryPhotoPicked(private val activity: PerfectInformationActivity):OnResultCallbackListener<LocalMedia?>{
        override fun onResult(result: MutableList<LocalMedia?>?) {
            var picturepath = result?.get(0)!!.path
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                picturepath = result?.get(0)!!.androidQToPath
            }
            activity.runOnUiThread {
                activity.uploadDialog!!.dismiss()
                Glide.with(activity)
                    .load(picturepath)
                    .apply(RequestOptions.circleCropTransform())
                    .into(activity.findViewById<RoundedImageView>(R.id.head))
                // The event goes out before the upload finishes, so listeners may still read the
                // old avatar from the server.
                LiveEventBus.get<Boolean>("refreshinfo").post(true)
                UploadImageUtils.upload(  activity,picturepath.toString()){
                        url ->
                    activity.editAvatar(   url)
                }
            }

        }

        override fun onCancel() {

        }

    }

    /**
     * Records each wheel selection in the activity and fetches the next page when the selection
     * lands on the slot past the loaded areas.
     */
    class CitySelected(private val activity: PerfectInformationActivity):WheelView2.OnWheelViewListener(){
        override fun onSelected(selectedIndex: Int, item: String?) {
            super.onSelected(selectedIndex, item)
            // Selecting the slot past the last loaded area loads the next page
            if(selectedIndex==activity.areaDialog!!.areas.size){
                activity.page++
                activity.getCity()
            }
            // The item is stored even when it is the load-more slot, and a null item throws here.
            // For example, with 20 areas loaded, selecting index 20 moves page to 2, fetches that
            // page, and sets city to that slot's item.
            activity.city = item!!
            Log.e("--",activity.city)
        }
    }
}
