/*
 * Implements PictureSelector's ImageEngine with Glide as one shared instance from
 * createGlideEngine. The plain, folder and grid loaders put the URL straight into the ImageView;
 * the folder and grid loaders also center-crop. The preview loader decodes to a Bitmap through a
 * BitmapImageViewTarget and reports the start and end of loading through the optional callback. It
 * then uses the bitmap's size to choose between the ordinary ImageView and the subsampling
 * long-image view.
 */
package com.dorromex.zhsm.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.ImageViewState
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

// PictureSelector's image loading, done with Glide
class GlideEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    // Preview: a long image goes to the subsampling view, any other to the ImageView
    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // asBitmap is needed so that setResource receives a Bitmap whose width and height can be
        // measured.
        Glide.with(context).asBitmap().load(url).into(object : BitmapImageViewTarget(imageView) {
            override fun onLoadStarted(placeholder: Drawable?) {
                super.onLoadStarted(placeholder)
                callback?.onShowLoading()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                callback?.onHideLoading()
            }

            override fun setResource(resource: Bitmap?) {
                // The loading indicator is hidden before the null check, so it is dismissed even
                // when no bitmap arrives.
                callback?.onHideLoading()
                if (resource == null) return
                // Without a long-image view, every image goes to the ImageView, whatever its
                // shape.
                val isLong = longImageView != null && MediaUtils.isLongImg(resource.width, resource.height)
                if (isLong) {
                    imageView.visibility = View.GONE
                    longImageView!!.visibility = View.VISIBLE
                    // Each branch hides the other view, so only one of the two shows the bitmap.
                    longImageView.setImage(ImageSource.bitmap(resource), ImageViewState(0f, PointF(0f, 0f), 0))
                } else {
                    longImageView?.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    imageView.setImageBitmap(resource)
                }
            }
        })
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }

    companion object {
        /**
         * Created eagerly with the companion; every call returns this same object.
         */
        private val instance = GlideEngine()

        fun createGlideEngine(): GlideEngine {
            return instance
        }
    }
}
