/*
 * Robolectric tests that drive the account screens through their real UI while AppHost serves the
 * API. Each test signs in a fresh phone number by SMS, opens the My tab and taps through to
 * settings, safety, notifications, about or personal info. It then checks both the screen text and
 * the server's copy of the profile through AppHost.me(). The avatar tests also install a media
 * store provider, a resolvable camera intent, mounted storage and granted permissions so that
 * PictureSelector can pick or shoot a photo. The upload is then checked byte for byte.
 */
package com.dorromex.zhsm

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import com.dorromex.zhsm.my.AboutActivity
import com.dorromex.zhsm.my.ChangePhoneActivity
import com.dorromex.zhsm.my.NotifySetActivity
import com.dorromex.zhsm.my.PerfectInformationActivity
import com.dorromex.zhsm.my.SafeActivity
import com.dorromex.zhsm.my.SettingActivity
import com.dorromex.zhsm.widget.WheelView2
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity
import com.luck.picture.lib.thread.PictureThreadUtils
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** J71-J81: account & safety, account deletion, notification settings, about, the personal-info screen (J75, the web page,
 * is run by the J16 and J68 tests). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /** Signs in with [phone], opens the My tab and taps [id] there; returns the screen it opened. */
    private fun <T : Activity> fromMyTab(phone: String, id: Int, type: Class<T>): T {
        // The main screen must exist before sign-in so that the My tab button can be clicked
        // afterwards.
        val main = AppHost.openMain().get()
        AppHost.loginBySms(phone)
        main.findViewById<View>(R.id.my).performClick()
        // Lets the tab switch and its posted work finish before the next click.
        AppHost.settle()
        return tap(main, id, type)
    }

    private fun <T : Activity> tap(from: Activity, id: Int, type: Class<T>): T {
        // Each call removes one queued started Intent, so the empty-bodied loop drains them all.
        // Afterwards only the Intent started by this click remains to be followed.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        from.findViewById<View>(id).performClick()
        return AppHost.follow(from, type).get()
    }

    /**
     * R.id.set on the My tab leads to the settings screen.
     */
    private fun settings(phone: String) = fromMyTab(phone, R.id.set, SettingActivity::class.java)

    /**
     * The profile fields fill in asynchronously, so every caller waits for a non-empty nickname
     * before reading any field.
     */
    private fun info(phone: String) = fromMyTab(phone, R.id.info, PerfectInformationActivity::class.java).also {
        assertTrue(AppHost.idleUntil { it.text(R.id.nickname).isNotEmpty() })
    }

    /** A tap on the row [rows] above (-) or below (+) the middle of a wheel, as a user picks a nearby item. */
    private fun tapRow(wheel: WheelView2, rows: Int) {
        // Each row is taken as a third of the wheel's height. With a height of 300, rows = -1
        // gives y = 150 - 100 = 50 and rows = 1 gives 250.
        val y = wheel.height / 2f + rows * wheel.height / 3f
        // DOWN at time 0 and UP at time 10 at the same point form a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, y, 0))
        // Advances the main looper by 300 ms so the wheel's scroll to the tapped row completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Settings → 账号与安全 (showing [phone]) → 更换手机号: asks a code for [newPhone]; returns the change screen. */
    private fun changePhone(phone: String, newPhone: String): ChangePhoneActivity {
        val safe = tap(settings(phone), R.id.zhyaq, SafeActivity::class.java)
        // The safety screen shows the current number once the account data arrives.
        assertTrue(AppHost.idleUntil { safe.text(R.id.rightphone) == phone })
        assertEquals("更换手机号", safe.text(R.id.phoneTitle))
        val change = tap(safe, R.id.changephone, ChangePhoneActivity::class.java)
        change.findViewById<EditText>(R.id.editphone).setText(newPhone)
        // The code request goes to the new number typed into editphone.
        change.findViewById<View>(R.id.getcode).performClick()
        return change
    }

    private fun submitCode(change: Activity, code: String) {
        change.findViewById<EditText>(R.id.editcode).setText(code)
        change.findViewById<View>(R.id.submit).performClick()
    }

    @Test
    fun j71_phoneIsChangedWithTheCodeSentToTheNewNumber() {
        val change = changePhone("13800007101", "13900007101")
        // Success needs both a code recorded for the new number and the button disabled for its
        // countdown.
        assertTrue(AppHost.idleUntil { AppHost.server.lastSmsCode("13900007101") != null && !change.findViewById<View>(R.id.getcode).isEnabled })
        // While counting down, the button text ends with "s".
        assertTrue(change.text(R.id.getcode).endsWith("s"))
        submitCode(change, AppHost.server.lastSmsCode("13900007101")!!)
        // A successful change closes the change screen.
        assertTrue(AppHost.idleUntil { change.isFinishing })
        // The safety screen is reopened from settings so that the number shown is reloaded, not
        // left on screen.
        val safe = tap(settings("13800007101"), R.id.zhyaq, SafeActivity::class.java)
        assertTrue(AppHost.idleUntil { safe.text(R.id.rightphone) == "13900007101" })
    }

    @Test
    fun j71_badNumberWrongCodeAndAnotherUsersNumberAreRefused() {
        // The other account is registered directly through the API so that its number is already
        // bound when the change is attempted.
        val other = "13800007112"
        AppHost.api("Sms/sendCode", "mobile" to other, "type" to "1")
        AppHost.api("Login/mobileCodeLogin", "mobile" to other, "code" to AppHost.server.lastSmsCode(other)!!)
        // "1380000" has only seven digits and is refused before any request, so the code button
        // stays enabled.
        val change = changePhone("13800007111", "1380000")
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "手机号格式不正确" })
        assertTrue(change.findViewById<View>(R.id.getcode).isEnabled)
        change.findViewById<EditText>(R.id.editphone).setText(other)
        change.findViewById<View>(R.id.getcode).performClick()
        assertTrue(AppHost.idleUntil { AppHost.server.lastSmsCode(other) != null })
        submitCode(change, "000000") // the stand-in's codes are 100000..999999
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        // The correct code still fails, because the number belongs to the other account.
        submitCode(change, AppHost.server.lastSmsCode(other)!!)
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "该手机号已被其他账号绑定" })
        assertFalse(change.isFinishing)
        // The server keeps the original number after all three refusals.
        assertEquals("13800007111", AppHost.me().getString("phone"))
    }

    @Test
    fun j72_deleteAccountSignsOutAndClosesBothScreens() {
        val setting = settings("13800007201")
        val safe = tap(setting, R.id.zhyaq, SafeActivity::class.java)
        // Kept so that the server can be asked with it after deletion.
        val oldToken = AppHost.token()
        safe.findViewById<View>(R.id.zhuxiao).performClick()
        // The confirm dialog has to be accepted before deletion happens.
        AppHost.click(AppHost.latestDialog()!!, R.id.submit)
        // Deletion closes the safety screen and the settings screen beneath it.
        assertTrue(AppHost.idleUntil { safe.isFinishing && setting.isFinishing })
        assertEquals("", AppHost.token())
        // The server rejects the old token, so the account is really gone rather than just signed
        // out locally.
        assertEquals("请先登录", AppHost.api("User/my", token = oldToken).getString("info"))
    }

    @Test
    fun j73_notificationSwitchesAreSavedAndShownAgain() {
        val setting = settings("13800007301")
        fun switches(a: Activity) = listOf(R.id.sysnotice, R.id.sleepnotice).map { a.findViewById<Switch>(it) }
        // The saved state is the strings "1" and "0" in MyApp.instance.user_2, not booleans.
        fun saved() = MyApp.instance.user_2.let { listOf(it.sys_notice, it.sleep_notice) }
        var notify = tap(setting, R.id.tzsz, NotifySetActivity::class.java)
        // A new account starts with both notices on.
        assertEquals(listOf(true, true), switches(notify).map { it.isChecked })
        // Each switch is saved on its own. Turning the first one off gives ("0", "1").
        switches(notify)[0].performClick()
        assertTrue(AppHost.idleUntil { saved() == listOf("0", "1") })
        switches(notify)[1].performClick()
        assertTrue(AppHost.idleUntil { saved() == listOf("0", "0") })
        // Closing and reopening checks that the screen reads the saved values back.
        notify.finish()
        notify = tap(setting, R.id.tzsz, NotifySetActivity::class.java)
        assertEquals(listOf(false, false), switches(notify).map { it.isChecked })
        switches(notify)[0].performClick()
        assertTrue(AppHost.idleUntil { saved() == listOf("1", "0") })
        // The server holds the same values as the app.
        assertEquals(listOf("1", "0"), AppHost.me().let { listOf(it.getString("sys_notice"), it.getString("sleep_notice")) })
        AppHost.withoutNetwork {
            switches(notify)[1].performClick() // on, but it cannot be saved: the switch goes back
            assertTrue(AppHost.idleUntil { !switches(notify)[1].isChecked })
        }
    }

    @Test
    fun j74_aboutShowsNameAndVersion() {
        val about = tap(settings("13800007401"), R.id.about, AboutActivity::class.java)
        // The shown name must match the application label resource.
        assertEquals(about.getString(about.applicationInfo.labelRes), about.text(R.id.appname))
        assertEquals("版本 1.0", about.text(R.id.version))
    }

    @Test
    fun j76_personalInfoShowsTheProfile() {
        val info = info("13800007601")
        // A new account's nickname is "用户" plus the phone's last four digits: 13800007601 gives
        // "用户7601".
        assertEquals("用户7601", info.text(R.id.nickname))
        assertEquals("保密", info.text(R.id.sex))
        assertEquals("请选择您所在的地区", info.text(R.id.cityarea))
        // The birthday is empty until one is picked.
        assertEquals("", info.text(R.id.birthday))
    }

    /** The host's part: the system's media store, which holds one photo of the user's. */
    class MediaStoreHost : ContentProvider() {
        /**
         * MediaStoreHost holds one photo described by the companion's photo and id, and both are
         * set in avatarHost before the provider is registered.
         */
        override fun onCreate() = true

        /**
         * A SQL limit that does not end in " offset 0" asks for a later page, which comes back
         * empty. A missing args bundle counts as the first page. So the picker finds exactly one
         * photo.
         */
        override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, cancel: CancellationSignal?): Cursor =
            rows(projection, args?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)?.endsWith(" offset 0") ?: true)

        /**
         * Queries without a Bundle always get the single row.
         */
        override fun query(uri: Uri, projection: Array<String>?, sel: String?, selArgs: Array<String>?, sort: String?) =
            rows(projection, true)

        private fun rows(projection: Array<String>?, firstPage: Boolean): Cursor {
            // date_added is in seconds, so the file's millisecond timestamp is divided by 1000.
            val row = mapOf("_id" to id, "_data" to photo.path, "mime_type" to "image/png", "width" to 1, "height" to 1,
                "duration" to 0L, "_size" to photo.length(), "bucket_display_name" to "Camera", "_display_name" to photo.name,
                "bucket_id" to 1L, "date_added" to photo.lastModified() / 1000, "count" to 1)
            // Projection entries may be "expression AS alias", so the column is named by the text
            // after the last " AS ". Names not found in the row map get null.
            val columns = projection?.map { it.substringAfterLast(" AS ") } ?: row.keys.toList()
            return MatrixCursor(columns.toTypedArray()).apply { if (firstPage) addRow(columns.map { row[it] }) }
        }

        override fun getType(uri: Uri) = "image/png"
        /**
         * Insert returns the URI with the shared id appended. Delete and update report zero rows
         * changed.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, id)
        override fun delete(uri: Uri, sel: String?, selArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, selArgs: Array<String>?) = 0

        /**
         * These values live in the companion because Robolectric constructs the provider instance
         * itself.
         */
        companion object {
            lateinit var photo: File
            var id = 1L
        }
    }

    /**
     * The avatar drawable from before the pick, compared by identity in assertAvatarSaved.
     */
    private var headBefore: Any? = null

    /** The host's part: mounted storage, a camera app, a media store with the user's photo; then the info screen. */
    private fun avatarHost(phone: String, id: Long): PerfectInformationActivity {
        val app = RuntimeEnvironment.getApplication()
        // Each test uses its own id, giving IMG_1.png and IMG_2.png.
        MediaStoreHost.id = id
        MediaStoreHost.photo = File(app.getExternalFilesDir("DCIM"), "IMG_$id.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        // Registers the provider under the media store authority, so queries from the picker reach
        // it.
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        // Opening the image's content URI streams the written file, so reading the picked photo
        // returns its bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)) { MediaStoreHost.photo.inputStream() }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The capture Intent now resolves to an activity, so the camera path can start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "Camera" } })
        // Permissions are granted in advance, so no permission request appears (checked in
        // openPicker).
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        return info(phone)
    }

    /** Taps the avatar, then [choice] in the upload dialog; returns PictureSelector's screen of [type]. */
    private fun <T : Activity> openPicker(info: Activity, choice: Int, type: Class<T>): T {
        // Recorded before the tap so that a newly set avatar can be detected afterwards.
        headBefore = info.findViewById<ImageView>(R.id.head).drawable
        info.findViewById<View>(R.id.headbox).performClick()
        assertEquals(null, shadowOf(info).lastRequestedPermission) // the camera is allowed already
        // Drains earlier starts so that follow sees the picker started by this choice.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        AppHost.click(AppHost.latestDialog()!!, choice)
        return AppHost.follow(info, type).get()
    }

    /** The photo is on the stand-in's OSS bucket, the user's avatar points at it, and the screen shows it. */
    private fun assertAvatarSaved(info: Activity) {
        // The upload can take longer, so this waits up to 20000 rather than the default.
        assertTrue(AppHost.idleUntil(20000) { AppHost.me().getString("avatar").isNotEmpty() })
        val avatar = AppHost.me().getString("avatar")
        // Uploaded avatars sit under the server's base URL plus "zhsm/android_images/".
        assertTrue(avatar.startsWith(AppHost.server.baseUrl + "zhsm/android_images/"))
        // The file downloaded from the avatar URL must equal the source photo byte for byte.
        assertTrue(URL(avatar).readBytes().contentEquals(MediaStoreHost.photo.readBytes()))
        val head = info.findViewById<ImageView>(R.id.head)
        // A drawable that is present but identical to the one before would mean the avatar never
        // changed.
        assertTrue(AppHost.idleUntil { head.drawable != null && head.drawable !== headBefore })
    }

    @Test
    fun j77_avatarPickedInTheGalleryIsUploadedAndSaved() {
        val info = avatarHost("13800007701", 1)
        val picker = openPicker(info, R.id.photo, PictureSelectorActivity::class.java)
        val grid = picker.findViewById<RecyclerView>(com.luck.picture.lib.R.id.picture_recycler)
        // the camera tile, then the photo; the picker's loaders have all finished, as when a user taps (each loader's
        // answer cancels whatever else runs on the picker's pool, the copy of the picked photo too)
        val pool = PictureThreadUtils.getIoPool() as ThreadPoolExecutor
        // Two children means the camera tile plus the single photo.
        assertTrue(AppHost.idleUntil { grid.childCount == 2 && pool.activeCount == 0 && pool.queue.isEmpty() })
        AppHost.settle(100)
        // btnCheck selects the photo, and picture_tv_ok then confirms the selection.
        grid.getChildAt(1).findViewById<View>(com.luck.picture.lib.R.id.btnCheck).performClick()
        picker.findViewById<View>(com.luck.picture.lib.R.id.picture_tv_ok).performClick()
        assertAvatarSaved(info)
    }

    @Test
    fun j77_avatarTakenWithTheCameraIsUploadedAndSaved() {
        val info = avatarHost("13800007702", 2)
        val camera = openPicker(info, R.id.camera, PictureSelectorCameraEmptyActivity::class.java)
        // The camera screen must have asked for an image capture result.
        val shot = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // Answers the capture request with RESULT_OK and an Intent holding no data.
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        assertAvatarSaved(info)
    }

    @Test
    fun j78_nicknameIsSavedAndAnEmptyOneRefused() {
        val info = info("13800007801")
        info.findViewById<View>(R.id.nick).performClick()
        val dialog = AppHost.latestDialog()!!
        val edit = dialog.findViewById<EditText>(R.id.editnick)
        // The dialog opens holding the current nickname.
        assertEquals("用户7801", edit.text.toString())
        edit.setText("夜猫子")
        AppHost.click(dialog, R.id.submit2)
        assertTrue(AppHost.idleUntil { info.text(R.id.nickname) == "夜猫子" })

        // The same dialog object is looked up again, so the screen reuses one dialog instead of
        // building a new one.
        info.findViewById<View>(R.id.nick).performClick()
        dialog.findViewById<EditText>(R.id.editnick).setText("")
        AppHost.click(dialog, R.id.submit2)
        // Settles first, since an empty nickname must change neither the screen nor the server.
        AppHost.settle()
        assertEquals("夜猫子", info.text(R.id.nickname))
        assertEquals("夜猫子", AppHost.me().getString("nickname"))
    }

    @Test
    fun j79_genderIsSaved() {
        val info = info("13800007901")
        info.findViewById<View>(R.id.gender).performClick()
        // Choosing female shows "女".
        AppHost.click(AppHost.latestDialog()!!, R.id.female)
        assertTrue(AppHost.idleUntil { info.text(R.id.sex) == "女" })
    }

    @Test
    fun j80_birthdayIsSavedAsPicked() {
        val info = info("13800008001")
        info.findViewById<View>(R.id.birth).performClick()
        val dialog = AppHost.latestDialog()!!
        // Lets the wheels lay out first, because tapRow takes its row positions from the wheel
        // height.
        AppHost.settle(100)
        val year = dialog.findViewById<WheelView2>(R.id.wyear)
        val month = dialog.findViewById<WheelView2>(R.id.wmonth)
        val day = dialog.findViewById<WheelView2>(R.id.wday)
        // Each wheel moves one row up from its starting item.
        tapRow(year, -1)
        tapRow(month, -1)
        tapRow(day, -1)
        // The month is built from its index. Index 5 gives "06", while the year and day use the
        // items as shown.
        val picked = year.getSeletedItem() + "-" + "%02d".format(month.getSeletedIndex() + 1) + "-" + day.getSeletedItem()
        AppHost.click(dialog, R.id.submit)
        assertTrue(AppHost.idleUntil { info.text(R.id.birthday) == picked })
    }

    @Test
    fun j81_cityListPagesOnAndTheChoiceIsSaved() {
        val info = info("13800008101")
        info.findViewById<View>(R.id.area).performClick()
        val dialog = AppHost.latestDialog()!!
        val wheel = dialog.findViewById<WheelView2>(R.id.wcity)
        // The first page holds 11 items: ten cities plus a "加载更多" row.
        assertTrue(AppHost.idleUntil { wheel.items.size == 11 })
        repeat(10) { tapRow(wheel, 1) }  // down to "加载更多", past the last city of the page
        // Selecting the load-more row fetches the next page, giving 20 cities plus a new load-more
        // row.
        assertTrue(AppHost.idleUntil { wheel.items.size == 21 })
        // The selection stays at index 10, which now holds the first city of the second page.
        assertEquals("南京市", wheel.getSeletedItem())
        // One row further down selects index 11, the city that should be saved.
        tapRow(wheel, 1)
        AppHost.click(dialog, R.id.submit)
        assertTrue(AppHost.idleUntil { info.text(R.id.cityarea) == "杭州市" })
        // Captured so the reopened list can be compared against it.
        val first = wheel.items[0]
        info.findViewById<View>(R.id.area).performClick() // opened again: the list starts over
        val again = AppHost.latestDialog()!!.findViewById<WheelView2>(R.id.wcity)
        assertTrue(AppHost.idleUntil { again.items.size == 11 })
        // Reopening shows the first page again, starting with the same city.
        assertEquals(first, again.items[0])
    }
}
