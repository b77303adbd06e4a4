/*
 * Uploads a local image file to Alibaba Cloud OSS and reports its public URL. upload names the
 * object from the current time, builds credentials and an OSSClient from OSSOperUtils settings,
 * and starts an asynchronous put. On success it joins AliYunOSSURLFile with the same object key
 * and passes that URL to the listener from the SDK's completion callback. On failure it only
 * prints and logs the error, so the listener is never called.
 */
package com.dorromex.zhsm.utils

import android.content.Context
import android.util.Log

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

class UploadImageUtils {
    companion object{
        fun upload(
            context : Context,
            path: String,
            listener: (url: String) -> Unit
        ) {
            // The key is the millisecond timestamp plus .jpg, e.g. 1234567890123.jpg, so two
            // uploads started in the same millisecond get the same key.
            val hostimg = System.currentTimeMillis().toString() + ".jpg"
            // path is the local file the SDK reads; the object lands under android_images/ in the
            // configured bucket.
            var put =
                PutObjectRequest(OSSOperUtils.bucketName, "android_images/" + hostimg, path)

            // Credentials are built from the key fields held in OSSOperUtils.
            val credentialProvider: OSSCredentialProvider =
                OSSStsTokenCredentialProvider(OSSOperUtils.accessKeyId, OSSOperUtils.accessKeySecret, "");

            // Connection and socket timeouts are 15000 ms each. At most 5 requests run at once,
            // and a failed request is retried up to 2 times.
            var conf = ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时
            conf.setSocketTimeout(15 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2);
            // A new client is built on every call, pointed at the endpoint from OSSOperUtils.
            var oss = OSSClient(
                context,
                OSSOperUtils.endpoint,
                credentialProvider,
                conf
            );
            // Progress is only logged, as bytes sent so far against the total.
            put.progressCallback =
                OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
                    Log.d(
                        "PutObject",
                        "currentSize: " + currentSize + " totalSize: " + totalSize
                    )
                }
            oss.asyncPutObject(
                put,
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

                    override fun onSuccess(
                        request: PutObjectRequest?,
                        result: PutObjectResult
                    ) {
                        Log.e("--PutObject", "UploadSuccess")
                        Log.e("--ETag", result.eTag)
                        Log.e(
                            "--RequestId",
                            result.statusCode.toString()
                        )
                        // The URL must use the same android_images/ prefix and hostimg as the put
                        // request, so that it points at the uploaded object.
                        var urls =
                            OSSOperUtils.AliYunOSSURLFile + "android_images/" + hostimg
                        listener(urls)
                        Log.e("---upload url", urls)
                    }

                    override fun onFailure(
                        request: PutObjectRequest?,
                        clientExcepion: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        // Client-side errors only print a stack trace. Service errors log the
                        // error code, request id, host id and raw message.
                        clientExcepion?.printStackTrace()
                        if (serviceException != null) {
                            Log.e("---ErrorCode", serviceException.errorCode.toString())
                            Log.e("---RequestId", serviceException.requestId.toString())
                            Log.e("---HostId", serviceException.hostId.toString())
                            Log.e("---RawMessage", serviceException.rawMessage.toString())
                        }
                    }
                }
            )
        }
    }

}
