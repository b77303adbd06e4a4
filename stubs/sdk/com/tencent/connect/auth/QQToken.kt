// Stand-in for the Tencent QQ SDK (com.tencent.connect.auth.QQToken), not served by any registry.
package com.tencent.connect.auth

class QQToken(val appId: String, val accessToken: String?, val openId: String?)
