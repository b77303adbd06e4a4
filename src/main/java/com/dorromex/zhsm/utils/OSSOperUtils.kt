package com.dorromex.zhsm.utils

/**
 * These are vars so that AppHost.pointAtServer can set endpoint and AliYunOSSURLFile at run time.
 */
object OSSOperUtils {
    @JvmField
    var bucketName = "zhsm"

    @JvmField
    var accessKeyId = "test-key-id"

    @JvmField
    var accessKeySecret = "test-key-secret"

    @JvmField
    var endpoint = "http://127.0.0.1:8089"

    // Public URL prefix of the uploaded files, ends with "/"
    @JvmField
    var AliYunOSSURLFile = "http://127.0.0.1:8089/zhsm/"
}
