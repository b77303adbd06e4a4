package com.dorromex.zhsm.my

import android.os.Build
import android.os.Build.VERSION.SDK_INT
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorromex.zhsm.R
import com.dorromex.zhsm.utils.UploadImageUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.makeramen.roundedimageview.RoundedImageView

//修改头像申请成功后回调
class PerfectInformationActivityOnCreateClosure2x1x1(private val activity: PerfectInformationActivity):OnResultCallbackListener<LocalMedia?>{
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
            UploadImageUtils.upload(activity, picturepath.toString()) { url ->
                activity.editAvatar(url)
            }
        }

    }

    override fun onCancel() {

    }

}
