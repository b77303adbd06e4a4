// Stand-in for the zhsm backend (api/..., index/index/share, index/index/agreement) and for the Aliyun OSS
// bucket the avatar is uploaded to. Runs in-process on 127.0.0.1 on the JDK's HTTP server; tests start it and
// point Url.baseUrl and OSSOperUtils.endpoint / AliYunOSSURLFile at it. State lives in memory.
package stubserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class BackendServer(catalogFile: File = File("stubs/server/catalog.json")) {

    private class User(val uid: String, val token: String) {
        var phone = ""
        var nickname = ""
        var avatar = ""
        var sex = "0"
        var birthday = ""
        var city = ""
        var userType = "1"
        var sleepHour = "08"
        var sleepMinute = "00"
        var awaken = "0"
        var isAwake = "1"
        var ring = "0"
        var sysNotice = "1"
        var sleepNotice = "1"
        var vipEnd = 0L
        var vipLevel = ""
        var lastGoods: JSONObject? = null
        val auditions = HashSet<String>()
        val shares = ArrayList<String>()
        var shareUnlocks = 0
        val nights = ArrayList<Night>()
        val alarms = ArrayList<JSONObject>()
    }

    private class Order(val id: String, val user: User, val goods: JSONObject, var paid: Boolean = false)

    private class Reply(val status: Int, val info: String, val data: Any?)

    private val catalog: JSONObject = JSON.parseObject(catalogFile.readText())
    private val pageSize = catalog.getIntValue("page_size")
    private val nature = catalog.getJSONArray("nature").map { it as JSONObject }
    private val singles = catalog.getJSONArray("singles").map { it as JSONObject }
    private val courses = catalog.getJSONArray("courses").map { it as JSONObject }
    private val prices = catalog.getJSONArray("vip_prices").map { it as JSONObject }
    private val lessonsOf = courses.associate { c ->
        c.getString("id") to c.getJSONArray("lessons").map { l ->
            (l as JSONObject).also { it.putIfAbsent("image", c["image"]); it.putIfAbsent("is_vip", c["is_vip"]) }
        }
    }
    private val audios = (nature + singles + lessonsOf.values.flatten()).associateBy { it.getString("id") }
    private val coverPaths = (nature + singles + courses).map { "/" + it.getString("image").lowercase() }

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()          // token -> user
    private val accounts = HashMap<String, User>()             // "phone:", "qq:", "wx:", "device:" + id -> user
    private val smsCodes = HashMap<String, Pair<String, Long>>() // mobile -> code, expiry (ms)
    private val plays = HashMap<String, Int>()                 // audio id -> plays counted by save_views
    private val orders = LinkedHashMap<String, Order>()
    private val objects = HashMap<String, Pair<String, ByteArray>>() // OSS key -> content type, bytes
    private val random = SecureRandom()
    private var nextUid = 1001
    private var nextOrder = 1
    private var nextAlarm = 1

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    var baseUrl = ""
        private set

    fun start(port: Int = 0): BackendServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The last code api/Sms/sendCode made for [mobile] (tests read it instead of an SMS). */
    fun lastSmsCode(mobile: String): String? = synchronized(lock) { smsCodes[mobile]?.first }

    /** Id of the last order made by pay_vip / renew_vip. */
    fun lastOrderId(): String? = synchronized(lock) { orders.keys.lastOrNull() }

    /** The pay provider's confirmation: the order's user becomes (or stays) VIP for the plan's months. */
    fun markPaid(orderId: String): Boolean = synchronized(lock) {
        val o = orders[orderId] ?: return false
        if (o.paid) return true
        o.paid = true
        val u = o.user
        val end = Calendar.getInstance()
        end.timeInMillis = maxOf(System.currentTimeMillis(), u.vipEnd * 1000)
        end.add(Calendar.MONTH, o.goods.getString("vip_time").toDouble().toInt())
        u.vipEnd = end.timeInMillis / 1000
        u.vipLevel = o.goods.getString("name")
        u.lastGoods = o.goods
        true
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            // inner "//" are collapsed; a request target that starts with "//" (SettingActivity's baseUrl + "/index/...")
            // never gets here: the JDK server itself answers it 400 "Bad request URI"
            val path = ex.requestURI.path.replace(Regex("/+"), "/")
            val lower = path.lowercase()
            when {
                ex.requestMethod == "PUT" -> ossPut(ex, path)
                lower.startsWith("/media/") -> media(ex, lower)
                path.startsWith("/$BUCKET/") -> ossGet(ex, path.removePrefix("/$BUCKET/"))
                lower == "/index/index/share" -> html(ex, 200, "分享", "<h1>助你安然入睡</h1><p>发现一个治愈系的声音，和我一起来听~</p>")
                lower == "/index/index/agreement" -> agreement(ex, params(ex)["id"])
                lower.startsWith("/api/") -> {
                    val p = params(ex)
                    val r = synchronized(lock) { api(lower.removePrefix("/api/"), p) }
                    val body = JSON.toJSONString(linkedMapOf("status" to r.status, "info" to r.info, "data" to r.data),
                        SerializerFeature.WriteMapNullValue)
                    send(ex, if (r.info == NO_ROUTE) 404 else 200, body.toByteArray(), "application/json; charset=utf-8")
                }
                else -> send(ex, 404, "Not Found".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, e.toString().toByteArray(), "text/plain") }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val m = HashMap<String, String>()
        fun parse(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val i = it.indexOf('=')
            m[dec(if (i < 0) it else it.substring(0, i))] = if (i < 0) "" else dec(it.substring(i + 1))
        }
        parse(ex.requestURI.rawQuery)
        if (ex.requestMethod == "POST" && ex.requestHeaders.getFirst("Content-Type")?.contains("multipart") != true)
            parse(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        return m
    }

    private fun html(ex: HttpExchange, code: Int, title: String, body: String) = send(ex, code,
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>".toByteArray(),
        "text/html; charset=utf-8")

    private fun agreement(ex: HttpExchange, id: String?) = when (id) {
        "1" -> html(ex, 200, "使用条款", "<h1>使用条款</h1><p>欢迎使用本应用。使用本应用即表示您同意遵守本条款。</p>")
        "2" -> html(ex, 200, "隐私政策", "<h1>隐私政策</h1><p>我们仅收集提供睡眠服务所必需的信息，并妥善保护您的个人数据。</p>")
        else -> html(ex, 404, "未找到", "<p>协议不存在</p>")
    }

    /** A cover is one solid square, its hue stepped by the golden ratio along the catalogue so that neighbours differ. */
    private fun cover(path: String): ByteArray {
        val index = coverPaths.indexOf(path)
        val image = BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(((if (index < 0) path.hashCode() else index) * 0.618f) % 1f, 0.5f, 0.7f)
            fillRect(0, 0, 320, 320)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun media(ex: HttpExchange, path: String) = when {
        path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") -> send(ex, 200, cover(path), "image/png")
        path.endsWith(".mp3") -> send(ex, 200, MP3, "audio/mpeg")
        else -> send(ex, 404, "Not Found".toByteArray(), "text/plain")
    }

    // ---- OSS: the SDK (2.9.21) puts path style to an IP endpoint, PUT /<bucket>/<key>; a PUT to /<key> counts as
    // the same bucket. The JDK server sends header names as "Etag" / "X-oss-request-id", which the SDK's
    // case-sensitive lookup ("ETag") misses: PutObjectResult.eTag / requestId come back null, the upload succeeds. ----

    private fun ossPut(ex: HttpExchange, path: String) {
        val key = path.removePrefix("/").removePrefix("$BUCKET/")
        // Neither an Authorization nor a Content-MD5 header is checked, and any PUT is stored.
        // OSS, unlike this, rejects a request whose signature does not verify or whose body does
        // not match its Content-MD5.
        val bytes = ex.requestBody.readBytes()
        synchronized(lock) { objects[key] = (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to bytes }
        ex.responseHeaders.set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(bytes)).uppercase() + "\"")
        ex.responseHeaders.set("x-oss-request-id", hex(ByteArray(12).also { random.nextBytes(it) }).uppercase())
        ex.responseHeaders.set("Server", "AliyunOSS")
        ex.sendResponseHeaders(200, -1)
    }

    private fun ossGet(ex: HttpExchange, key: String) {
        // Any GET of a stored key is served without an authorization check, while OSS applies the
        // bucket's and object's ACL.
        val o = synchronized(lock) { objects[key] }
        // A missing key gets a 404 whose XML holds only Code and Key. OSS also sends Message,
        // RequestId and HostId in that error.
        if (o == null) send(ex, 404, "<Error><Code>NoSuchKey</Code><Key>$key</Key></Error>".toByteArray(), "application/xml")
        else send(ex, 200, o.second, o.first)
    }

    // ---- api/ ----

    private fun ok(data: Any?, info: String = "请求成功") = Reply(1, info, data ?: JSONArray())
    private fun fail(info: String) = Reply(0, info, JSONArray())

    private fun api(route: String, p: Map<String, String>): Reply {
        val u = users[p["token"]]
        return when (route) {
            "login/equipment_login" -> p["equipment"].let { d ->
                if (d.isNullOrEmpty()) fail("设备号不能为空")
                else ok(userJson(login("device:$d") { it.userType = "2"; it.nickname = "游客" + it.uid }), "登录成功")
            }
            "sms/sendcode" -> p["mobile"].let { m ->
                if (m == null || !PHONE.matches(m)) return fail("手机号格式不正确")
                val code = (100000 + random.nextInt(900000)).toString()
                smsCodes[m] = code to System.currentTimeMillis() + 5 * 60_000
                println("[stub backend] SMS code for $m: $code")
                ok(null, "发送成功")
            }
            "login/mobilecodelogin" -> {
                val m = p["mobile"] ?: ""
                if (!smsCodeMatches(m, p["code"])) return fail("验证码错误")
                smsCodes.remove(m)
                ok(userJson(phoneLogin(m)), "登录成功")
            }
            // the one-key token carries the phone number: "phone:<number>" or the bare (line-1) number
            "login/mobilelogin" -> p["accessToken"]?.removePrefix("phone:")?.removePrefix("+86").let { m ->
                if (m == null || !PHONE.matches(m)) fail("一键登录失败，请使用其他方式登录")
                else ok(userJson(phoneLogin(m)), "登录成功")
            }
            "login/qqlogin" -> p["openid"].let { id ->
                if (id.isNullOrEmpty()) fail("QQ授权失败")
                else ok(userJson(login("qq:$id") {
                    it.nickname = p["nickname"] ?: ("QQ用户" + it.uid)
                    it.avatar = p["avatar"] ?: ""
                    it.sex = if (p["sex"] == "1" || p["sex"] == "2") p["sex"]!! else "0"
                }), "登录成功")
            }
            "login/wechatlogin" -> p["code"].let { c ->
                if (c.isNullOrEmpty()) fail("微信授权失败")
                else ok(userJson(login("wx:$c") { it.nickname = "微信用户" + it.uid }), "登录成功")
            }
            "music/nature_audio_one" -> ok(audioJson(nature.first(), u))
            "music/nature_audio_type" -> ok(catalog.getJSONArray("nature_types"))
            "music/nature_list" -> musicData(nature.filter { it.getString("pid") == p["pid"] }, p, u)
            "music/audio_list" -> musicData(singles.filter { it.getString("sound_type") == (p["sound_type"] ?: "2") }, p, u)
            "music/audio_more_list" -> {
                val list = courses.filter { it.getString("sound_type") == (p["sound_type"] ?: "2") }
                val page = pageOf(p)
                val slice = list.drop((page - 1) * pageSize).take(pageSize)
                ok(obj("next_page" to nextPage(list, page), "list" to JSONArray(slice.map { courseJson(it) })))
            }
            "music/audio_more_info" -> {
                val c = courses.find { it.getString("id") == p["pid"] } ?: return fail("课程不存在")
                val page = pageOf(p)
                val lessons = lessonsOf.getValue(c.getString("id")).drop((page - 1) * 20).take(20)
                val card = courseJson(c)
                ok(obj("course" to obj(*listOf("id", "name", "image", "is_vip", "course_num", "course_des").map { it to card[it] }.toTypedArray()),
                    "audio" to JSONArray(lessons.map { audioJson(it, u) })))
            }
            "music/save_views" -> int(p["id"])?.toString().let { id ->
                if (id == null || id !in audios) return fail("音频不存在")
                plays[id] = (plays[id] ?: 0) + 1
                ok(obj("views" to views(audios.getValue(id))))
            }
            "city/city_list" -> {
                val page = pageOf(p)
                val names = catalog.getJSONArray("cities").map { it.toString() }
                ok(JSONArray(names.withIndex().drop((page - 1) * pageSize).take(pageSize)
                    .map { obj("id" to (it.index + 1).toString(), "name" to it.value) }))
            }
            "vip_pay/vipprice" -> ok(JSONArray(prices))
            else -> if (u == null) fail("请先登录") else userApi(route, u, p)
        }
    }

    private fun userApi(route: String, u: User, p: Map<String, String>): Reply = when (route) {
        "user/my" -> ok(userJson(u))
        "user/edit_user" -> {
            val n = p["nickname"]
            val sex = p["user_sex"]?.let { int(it) }
            val birth = p["user_birthday"]
            when {
                n != null && n.isBlank() -> fail("昵称不能为空")
                p["user_sex"] != null && (sex == null || sex !in 0..2) -> fail("性别有误")
                birth != null && !Regex("\\d{4}-\\d{1,2}-\\d{1,2}").matches(birth) -> fail("生日格式有误")
                p["city"] != null && p["city"]!!.isBlank() -> fail("请选择城市")
                listOf("sys_notice", "sleep_notice").any { it in p && p[it] != "0" && p[it] != "1" } -> fail("参数错误")
                listOf("nickname", "avatar", "user_sex", "user_birthday", "city", "sys_notice", "sleep_notice").none { it in p } ->
                    fail("没有要修改的内容")
                else -> {
                    n?.let { u.nickname = it }
                    p["avatar"]?.let { u.avatar = it }
                    sex?.let { u.sex = it.toString() }
                    birth?.let { u.birthday = it }
                    p["city"]?.let { u.city = it }
                    p["sys_notice"]?.let { u.sysNotice = it }
                    p["sleep_notice"]?.let { u.sleepNotice = it }
                    ok(null, "修改成功")
                }
            }
        }
        "user/change_phone" -> {
            val m = p["mobile"] ?: ""
            val holder = accounts["phone:$m"]
            when {
                !smsCodeMatches(m, p["code"]) -> fail("验证码错误")
                holder != null && holder !== u -> fail("该手机号已被其他账号绑定")
                else -> {
                    smsCodes.remove(m)
                    if (accounts["phone:${u.phone}"] === u) accounts.remove("phone:${u.phone}")
                    accounts["phone:$m"] = u
                    u.phone = m
                    ok(null, "更换成功")
                }
            }
        }
        "user/del_user" -> {
            users.remove(u.token)
            accounts.values.removeIf { it === u }
            ok(null, "注销成功")
        }
        "user_sleep/save_clock_setting" -> {
            val h = p["sleep_hour"]?.let { int(it) }
            val m = p["sleep_minute"]?.let { int(it) }
            val aw = p["awaken"]?.let { int(it) }
            val ring = p["clock_ringing"]?.let { int(it) }
            when {
                listOf("sleep_hour", "sleep_minute", "awaken", "is_awake", "clock_ringing").none { it in p } -> fail("参数错误")
                p["sleep_hour"] != null && (h == null || h !in 0..23) -> fail("睡眠目标有误")
                p["sleep_minute"] != null && (m == null || m !in 0..59) -> fail("睡眠目标有误")
                p["awaken"] != null && (aw == null || aw !in 0..60) -> fail("唤醒时长有误")
                p["is_awake"] != null && p["is_awake"] != "1" && p["is_awake"] != "2" -> fail("参数错误")
                p["clock_ringing"] != null && (ring == null || ring < 0) -> fail("铃声有误")
                else -> {
                    h?.let { u.sleepHour = "%02d".format(it) }
                    m?.let { u.sleepMinute = "%02d".format(it) }
                    aw?.let { u.awaken = it.toString() }
                    p["is_awake"]?.let { u.isAwake = it }
                    ring?.let { u.ring = it.toString() }
                    ok(null, "设置成功")
                }
            }
        }
        "user_sleep/save_sleep_report" -> saveNight(u, p)
        "user_sleep/alarm_clock_list" -> ok(JSONArray(u.alarms.toList()))
        "user_sleep/save_alarm_clock" -> saveAlarm(u, p)
        "user/today_sleep_report" -> u.nights.maxByOrNull { it.start }?.let { ok(it.todayReport()) } ?: ok(null, "暂无睡眠记录")
        "user/week_sleep_report" -> ok(weekReport(u.nights, maxOf(0, int(p["page"]) ?: 0)))
        "user/sleep_quality" -> ok(sleepQuality(u.nights, users.values.filter { it !== u }.map { it.nights }))
        "user/sleep_length" -> ok(sleepLength(u.nights, users.values.filter { it !== u }.map { it.nights }))
        "user/vip_audio" -> ok(JSONArray(singles.filter { it.getString("is_vip") == "1" }.map { audioJson(it, u) }))
        "user/save_share" -> {
            val id = int(p["id"])?.toString() ?: ""
            val item = audios[id]
            u.shares.add("${p["type"]}:$id:${p["share_type"]}")
            when {
                item == null -> fail("内容不存在")
                // any share (share_type 1 unlock, 2 from the player) of a locked VIP item unlocks it only by these rules
                item.getString("is_vip") != "1" || id in u.auditions || u.vipEnd * 1000 > System.currentTimeMillis() -> ok(null, "分享成功")
                item.getString("is_share") != "1" -> fail("该内容不支持分享解锁")
                u.shareUnlocks >= catalog.getIntValue("share_unlock_limit") -> fail("分享解锁次数已用完")
                else -> {
                    u.auditions.add(id)
                    u.shareUnlocks++
                    ok(null, "分享成功，已解锁")
                }
            }
        }
        "vip_pay/pay_vip" -> {
            val g = prices.find { it.getString("id") == p["goods_id"] }
            when {
                g == null || !sameNumber(g.getString("price"), p["price"]) || !sameNumber(g.getString("vip_time"), p["vip_time"]) -> fail("商品信息有误")
                else -> order(u, g, p["pay_type"])
            }
        }
        "vip_pay/renew_vip" -> order(u, u.lastGoods ?: prices.first(), p["pay_type"])
        else -> Reply(0, NO_ROUTE, JSONArray())
    }

    // ---- users ----

    /** Whether [code] is the unexpired code api/Sms/sendCode made for [mobile]. */
    private fun smsCodeMatches(mobile: String, code: String?): Boolean =
        smsCodes[mobile].let { it != null && it.first == code && it.second >= System.currentTimeMillis() }

    private fun login(account: String, init: (User) -> Unit): User = accounts.getOrPut(account) {
        val u = User((nextUid++).toString(), hex(ByteArray(16).also { random.nextBytes(it) }))
        init(u)
        users[u.token] = u
        u
    }

    private fun phoneLogin(m: String) = login("phone:$m") { it.phone = m; it.nickname = "用户" + m.takeLast(4) }

    private fun userJson(u: User): JSONObject {
        val last = u.nights.maxByOrNull { it.start }
        val vip = u.vipEnd * 1000 > System.currentTimeMillis()
        return obj(
            "uid" to u.uid, "token" to u.token, "account" to u.phone, "nickname" to u.nickname, "avatar" to u.avatar,
            "phone" to u.phone, "status" to "1", "user_type" to u.userType, "user_sex" to u.sex,
            "user_birthday" to u.birthday, "city" to u.city, "qq" to catalog.getString("service_qq"),
            "is_vip" to flag(vip), "vip_endtime" to if (u.vipEnd > 0) u.vipEnd.toString() else "",
            "vip_level" to if (vip) u.vipLevel else "",
            "sleep_hour" to u.sleepHour, "sleep_minute" to u.sleepMinute, "awaken" to u.awaken,
            "is_awake" to u.isAwake, "clock_ringing" to u.ring, "sys_notice" to u.sysNotice, "sleep_notice" to u.sleepNotice,
            "is_audition" to flag(u.auditions.isNotEmpty()),
            "is_share" to flag(u.shareUnlocks < catalog.getIntValue("share_unlock_limit")),
            "use_share_count" to u.shareUnlocks.toString(),
            "sign_num" to u.nights.map { it.day }.distinct().size.toString(),
            "start_sleep_timestamp" to (last?.start ?: 0L).toString(),
            "sleep_length" to (last?.let { hm(it.asleep) } ?: ""), "sleep_level" to (last?.level ?: ""),
            "sleep_analyse" to (last?.analyse() ?: JSONArray())
        )
    }

    private fun saveNight(u: User, p: Map<String, String>): Reply {
        val start = p["start_sleep_time"]?.toLongOrNull()
        val wake = p["wake_up_time"]?.toLongOrNull()
        val mood = int(p["sleep_mood"]) ?: 0
        if (start == null || wake == null || wake <= start || mood !in 0..8) return fail("睡眠数据有误")
        val periods = try {
            val s = p["period_list"] ?: ""
            if (s.isBlank()) emptyList() else JSON.parseArray(s).map { o -> PERIOD_KEYS.map { (o as JSONObject).getLongValue(it) }.toLongArray() }
        } catch (e: Exception) {
            return fail("睡眠数据有误")
        }
        val n = Night(start, wake, p["alarm_clock_time"]?.toLongOrNull() ?: wake, mood,
            int(p["sleep_purpose_hour"]) ?: u.sleepHour.toInt(), int(p["sleep_purpose_minute"]) ?: u.sleepMinute.toInt(),
            int(p["awaken"]) ?: u.awaken.toInt(), int(p["is_awake"]) ?: u.isAwake.toInt(), periods)
        u.nights.removeIf { it.start == start }
        u.nights.add(n)
        return ok(obj("sleep_length" to hm(n.asleep), "sleep_level" to n.level), "保存成功")
    }

    /** Adds (empty id) or edits one of the user's alarms (at most 5): hour "00".."23", minute "00".."55" in steps of 5. */
    private fun saveAlarm(u: User, p: Map<String, String>): Reply {
        val h = p["clock_hour"] ?: ""
        val m = p["clock_minute"] ?: ""
        val mood = int(p["sleep_mood"].let { if (it.isNullOrEmpty()) "0" else it })
        if (!Regex("[01]\\d|2[0-3]").matches(h) || !Regex("[0-5][05]").matches(m)) return fail("闹钟时间有误")
        if (mood == null || mood !in 0..8) return fail("睡前心情有误")
        val id = p["id"] ?: ""
        val alarm = if (id.isEmpty()) {
            if (u.alarms.size >= 5) return fail("最多添加5个闹钟")
            obj("id" to (nextAlarm++).toString(), "user_id" to u.uid).also { u.alarms.add(it) }
        } else u.alarms.find { it.getString("id") == id } ?: return fail("闹钟不存在")
        alarm["clock_hour"] = h
        alarm["clock_minute"] = m
        alarm["sleep_mood"] = mood.toString()
        return ok(obj("id" to alarm.getString("id")), "保存成功")
    }

    // ---- catalogue ----

    private fun url(path: String?) = if (path.isNullOrEmpty() || path.startsWith("http")) path ?: "" else baseUrl + path

    private fun views(a: JSONObject): String = (a.getIntValue("views") + (plays[a.getString("id")] ?: 0)).toString()

    private fun audioJson(a: JSONObject, u: User?): JSONObject = obj(
        "id" to a.getString("id"), "audio_id" to a.getString("id"), "name" to a.getString("name"),
        "image" to url(a.getString("image")), "sound_url" to url(a.getString("sound_url")),
        "is_vip" to a.getString("is_vip"), "is_share" to a.getString("is_share"),
        "is_audition" to flag(a.getString("is_audition") == "1" || (u != null && a.getString("id") in u.auditions)),
        "course_time" to (a.getString("course_time") ?: ""), "course_des" to (a.getString("course_des") ?: ""),
        "views" to views(a)
    )

    private fun courseJson(c: JSONObject): JSONObject {
        val lessons = lessonsOf.getValue(c.getString("id"))
        val seconds = lessons.sumOf { l -> l.getString("course_time").split(":").fold(0) { acc: Int, s -> acc * 60 + s.toInt() } }
        return obj(
            "id" to c.getString("id"), "name" to c.getString("name"), "image" to url(c.getString("image")),
            "is_vip" to c.getString("is_vip"), "is_share" to c.getString("is_share"), "is_audition" to "0",
            "course_num" to "${lessons.size}节", "course_time" to "${(seconds + 59) / 60}分钟",
            "course_des" to c.getString("course_des"),
            "views" to (c.getIntValue("views") + lessons.sumOf { plays[it.getString("id")] ?: 0 }).toString()
        )
    }

    private fun pageOf(p: Map<String, String>) = maxOf(1, int(p["page"]) ?: 1)

    private fun nextPage(list: List<*>, page: Int) = if (page * pageSize < list.size) (page + 1).toString() else "0"

    private fun musicData(list: List<JSONObject>, p: Map<String, String>, u: User?): Reply {
        val page = pageOf(p)
        return ok(obj("next_page" to nextPage(list, page),
            "list" to JSONArray(list.drop((page - 1) * pageSize).take(pageSize).map { audioJson(it, u) })))
    }

    // ---- pay ----

    private fun order(u: User, g: JSONObject, payType: String?): Reply {
        if (payType != "1" && payType != "2") return fail("请选择支付方式")
        val id = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "%04d".format(nextOrder++)
        orders[id] = Order(id, u, g)
        if (payType == "2") {
            val biz = JSON.toJSONString(linkedMapOf("out_trade_no" to id, "total_amount" to g.getString("price"),
                "subject" to g.getString("name"), "product_code" to "QUICK_MSECURITY_PAY"))
            val params = linkedMapOf("app_id" to ALIPAY_APP_ID, "biz_content" to biz, "charset" to "utf-8",
                "method" to "alipay.trade.app.pay", "sign_type" to "RSA2",
                "timestamp" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()), "version" to "1.0")
            // Here the sign is the Base64 of a SHA-256 hash over the joined parameters with
            // PAY_KEY appended. It is not the SHA256withRSA signature over the merchant's private
            // key that Alipay means by sign_type RSA2.
            val sign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((params.entries.joinToString("&") { "${it.key}=${it.value}" } + PAY_KEY).toByteArray()))
            val body = (params + ("sign" to sign)).entries.joinToString("&") { "${it.key}=" + URLEncoder.encode(it.value, "UTF-8") }
            return ok(obj("order_id" to id, "body" to body), "下单成功")
        }
        val params = sortedMapOf("appid" to WX_APP_ID, "partnerid" to WX_PARTNER_ID, "prepayid" to "wx$id",
            "noncestr" to hex(ByteArray(16).also { random.nextBytes(it) }),
            "timestamp" to (System.currentTimeMillis() / 1000).toString(), "package" to "Sign=WXPay")
        val sign = hex(MessageDigest.getInstance("MD5")
            .digest((params.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + PAY_KEY).toByteArray())).uppercase()
        return ok(JSONObject(LinkedHashMap<String, Any?>(params + ("sign" to sign) + ("order_id" to id))), "下单成功")
    }

    private companion object {
        const val BUCKET = "zhsm"
        const val NO_ROUTE = "接口不存在"
        const val ALIPAY_APP_ID = "2021000000000000"
        const val WX_APP_ID = "wx0000000000000000"
        const val WX_PARTNER_ID = "1600000000"
        const val PAY_KEY = "stub-backend-pay-key"
        val PHONE = Regex("1\\d{10}")
        /** 20 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), about half a second. */
        val MP3 = ByteArray(20 * 417).also { b ->
            for (f in 0 until 20) listOf(0xFF, 0xFB, 0x90, 0x64).forEachIndexed { i, v -> b[f * 417 + i] = v.toByte() }
        }

        fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun int(s: String?) = s?.toDoubleOrNull()?.toInt()
        fun sameNumber(a: String?, b: String?) =
            a != null && b?.toBigDecimalOrNull()?.let { it.compareTo(BigDecimal(a)) == 0 } == true
    }
}
