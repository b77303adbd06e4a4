/*
 * Checks the player screen, the music service and its notification. Each test reaches
 * PlayMusicActivity through playNature or playLesson. It then presses buttons with press(), which
 * lets time pass before and after each tap. Results are checked in three places: the service's
 * MediaPlayer, the screen's texts and a view built from the posted notification. Play counts and
 * unlock flags come back from the server through audio(). Every track lasts 60 s because of
 * PlayJobs' media setup, hence 01:00 on screen and pass(61_000) to reach a track's end.
 */
package com.dorromex.zhsm

import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorromex.social.Social
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.dialog.VipDialog
import com.dorromex.zhsm.login.LoginActivity1
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w360dp-h1200dp")
class PlayerJobsTest : PlayJobs() {

    /** Home 放松 → sound [i] (0 细雨, free; 1 雷雨夜, VIP, shareable; 2 屋檐雨滴, VIP, not shareable) → the player. */
    private fun playNature(i: Int = 0): PlayMusicActivity {
        // The 放松 sounds in order, so nextbtn from sound 0 reaches 雷雨夜 and then 屋檐雨滴.
        val nature = home(R.id.fsbox)
        nature.list().items()
        nature.list().row(i).performClick()
        return player()
    }

    /** The free course 呼吸冥想入门 → lesson [i] (腹式呼吸, 四七八呼吸法) → the player. */
    private fun playLesson(i: Int = 0): PlayMusicActivity {
        // The free course, so its lessons play for a guest.
        course(1).lessons().row(i).performClick()
        return player()
    }

    /** A tap on a player button after a user's pause (the screen's short refreshes have run; the buttons throttle
     *  repeated taps), then those refreshes again. */
    private fun PlayMusicActivity.press(id: Int) {
        // The sleep lets real time pass and each pass lets Robolectric's clock pass, so a throttle
        // on either clock has expired before the tap.
        Thread.sleep(60)
        repeat(3) { pass(30) }
        tap(id)
        pass(60)
    }

    /**
     * Both read page 1 of the nature list with pid 2; views is the server's play count for that
     * sound.
     */
    private fun views(id: String) = audio("Music/nature_list", id, "pid" to "2").getIntValue("views")
    private fun unlocked(id: String) = audio("Music/nature_list", id, "pid" to "2").getString("is_audition") == "1"

    /** The music notification as the status bar shows it. */
    private fun notice(): View {
        val app = RuntimeEnvironment.getApplication()
        // The notification currently posted under the service's id, so it reflects the latest
        // update.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(service.NOTIFICATION_ID)
        // Applies the RemoteViews to a new view tree on each call, so callers call notice() again
        // to see changes rather than keeping an old view.
        return n.contentView.apply(app, FrameLayout(app))
    }

    private fun View.title() = findViewById<TextView>(R.id.m_title).text.toString()

    @Test
    fun j29_playerScreen_playsTheTrackAndCountsIt() {
        start()
        // Read before playing so that the expected count is exactly one more.
        val before = views("101")
        val p = playNature(0)
        waitFor("playing") { playing() && p.shown(R.id.pausebtn) == View.VISIBLE }
        assertEquals("细雨", p.text(R.id.mtitle))
        // 01:00 is the 60000 ms duration set in hostMedia.
        assertEquals("01:00", p.text(R.id.alltime))
        assertEquals(View.GONE, p.shown(R.id.playbtn))
        assertEquals("细雨", notice().title())
        // Two seconds of playback so the elapsed time leaves 00:00.
        pass(2000)
        waitFor("progress") { p.text(R.id.protime) != "00:00" }
        waitFor("play counted") { views("101") == before + 1 }
    }

    @Test
    fun j30_playButton_resumesAndCountsThePlay() {
        start()
        val p = playNature(0)
        waitFor("playing") { playing() }
        p.press(R.id.pausebtn)
        waitFor("paused") { !playing() && p.shown(R.id.playbtn) == View.VISIBLE }
        // Read after the pause, so the check shows that resuming also counts as a play.
        val before = views("101")
        p.press(R.id.playbtn)
        waitFor("playing again") { playing() && p.shown(R.id.pausebtn) == View.VISIBLE }
        waitFor("play counted") { views("101") == before + 1 }
    }

    @Test
    fun j30_vipTrackForGuest_staysSilentAndAsksToLogIn() {
        start()
        val p = playNature(0)
        waitFor("playing") { playing() }
        // For a guest the next sound, 雷雨夜, is VIP and locked.
        p.press(R.id.nextbtn)
        waitFor("next") { p.text(R.id.mtitle) == "雷雨夜" }
        p.press(R.id.playbtn)
        val vip = dialog(VipDialog::class.java)
        // The VIP dialog appears instead of playback.
        assertFalse(playing())
        clearStarted()
        AppHost.click(vip, R.id.submit)
        assertEquals(LoginActivity1::class.java.name, started())
    }

    @Test
    fun j31_prevNext_switchTheLessonAndRefreshTheScreen() {
        start()
        // The two lessons of the free course, so one nextbtn reaches the last lesson.
        val p = playLesson(0)
        waitFor("playing") { playing() }
        p.press(R.id.nextbtn)
        waitFor("next") { p.text(R.id.mtitle) == "四七八呼吸法" && playing() }
        // A new lesson starts from 00:00 and shows its own 60 s length.
        assertEquals("00:00", p.text(R.id.protime))
        assertEquals("01:00", p.text(R.id.alltime))
        assertNotEquals(View.VISIBLE, p.shown(R.id.vipStatus))
        p.press(R.id.nextbtn)
        // A second next on the last lesson only shows a toast and stays where it is.
        assertEquals("已经是最后一首", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        p.press(R.id.prebtn)
        // The service's position goes back to index 0 with prebtn.
        waitFor("previous") { p.text(R.id.mtitle) == "腹式呼吸" && playing() && service.position == 0 }
    }

    @Test
    fun j32_playerShare_recordedShareUnlocksTheTrack() {
        start("13900000032")
        val p = playNature(0)
        waitFor("playing") { playing() }
        p.press(R.id.nextbtn)
        // Switching to the locked 雷雨夜 opens a VIP dialog; close dismisses it so the share can come
        // from the player's own button.
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.close)
        p.tap(R.id.share)
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        // The shared link is the app's share page under Url.baseUrl.
        assertEquals(Url.baseUrl + "index/index/share", Social.sharedLink)
        // The current track's flag changes once the server has recorded the share.
        waitFor("unlocked") { p.controller!!.currentMusic.is_audition == "1" }
        assertEquals(true, unlocked("102"))
        p.press(R.id.playbtn)
        waitFor("playing the unlocked track") { playing() && service.position == 1 }
        // close finishes the player; the explicit destroy then lets the test check its cleanup.
        p.tap(R.id.close)
        assertEquals(true, p.isFinishing)
        ctl(p).pause().stop().destroy() // closed: its clock stops and its service connection is given back
        // Destroying the player cancels its timer and gives back its service connection.
        assertTrue(p.timer!!.cancelled())
        assertTrue(p.myConnection in shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections)
    }

    @Test
    fun j33_lockedTrack_shareToUnlockThenPlays() {
        start("13900000033")
        val p = playNature(0)
        waitFor("playing") { playing() }
        p.press(R.id.nextbtn)
        // The locked track shows the VIP marker and does not play.
        waitFor("next") { p.text(R.id.mtitle) == "雷雨夜" && p.shown(R.id.vipStatus) == View.VISIBLE }
        assertFalse(playing())
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.tocircle)
        waitFor("unlocked") { p.controller!!.currentMusic.is_audition == "1" }
        assertEquals(true, unlocked("102"))
        p.press(R.id.playbtn)
        waitFor("playing the unlocked track") { playing() && service.position == 1 }
    }

    @Test
    fun j33_lockedTrackStaysSilent_unlessTheServerRecordsAnUnlock() {
        start("13900000034")
        val p = playNature(0)
        waitFor("playing") { playing() }
        // The share fails, so nothing is sent to the server.
        p.press(R.id.nextbtn) // 雷雨夜; the share fails in WeChat
        Social.shareError = "分享失败"
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        pass(200)
        // Still locked after the failed share, so play opens the VIP dialog.
        p.press(R.id.playbtn)
        assertFalse(playing())
        AppHost.click(dialog(VipDialog::class.java), R.id.noagree)
        // Later shares in this test go through again.
        Social.shareError = null

        p.press(R.id.nextbtn) // 屋檐雨滴: shared both ways, but the server does not unlock it
        waitFor("next") { p.text(R.id.mtitle) == "屋檐雨滴" }
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        // Both share targets are tried on 屋檐雨滴 and each answer is awaited.
        answered()
        p.tap(R.id.share)
        AppHost.click(dialog(ShareDialog::class.java), R.id.tocircle)
        answered()
        p.press(R.id.playbtn)
        assertFalse(playing())
        AppHost.click(dialog(VipDialog::class.java), R.id.noagree)
        // Neither the screen nor the server shows 103 or 102 as unlocked.
        assertEquals("0", p.controller!!.currentMusic.is_audition)
        assertEquals(false, unlocked("103"))
        assertEquals(false, unlocked("102"))

        // Going back to 雷雨夜 opens its share dialog again; noagree leads to the VIP center without
        // playing.
        p.press(R.id.prebtn) // 雷雨夜 again: the VIP center instead of a share
        clearStarted()
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.noagree)
        assertEquals(VipChargeActivity::class.java.name, started())
        assertFalse(playing())
    }

    @Test
    fun j34_notificationPlay_syncsThePlayerScreen() {
        start()
        val p = playNature(0)
        waitFor("playing") { playing() }
        p.press(R.id.pausebtn)
        waitFor("paused") { !playing() }
        // A tap on the notification's play button must also switch the screen's buttons.
        notice().findViewById<View>(R.id.m_play).performClick()
        waitFor("synced") { playing() && p.shown(R.id.pausebtn) == View.VISIBLE && p.shown(R.id.playbtn) == View.GONE }
        assertEquals("细雨", p.text(R.id.mtitle))
    }

    @Test
    fun j35_musicService_advancesLessonsAndReplaysNatureSounds() {
        start()
        val lesson = playLesson(0)
        waitFor("playing") { playing() }
        // Past the 60 s track length, so the service moves on to the next lesson by itself.
        pass(61_000) // the lesson ends
        waitFor("next lesson") { service.position == 1 && playing() && lesson.text(R.id.mtitle) == "四七八呼吸法" }

        val nature = playNature(0)
        waitFor("nature") { playing() && nature.controller!!.currentMusic.name == "细雨" }
        // A nature sound starts again at the same position instead of moving on.
        pass(61_000) // the sound ends and starts again
        waitFor("replay") { playing() && service.position == 0 }

        // Calls onDestroy directly rather than stopping the service through the system.
        service.onDestroy() // the system stops the service: it releases its player and starts itself again
        // The shadow reports END once the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.mediaPlayer).state)
        // The service asked for itself to be started again.
        assertEquals(PlayMusicService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }

    @Test
    fun j36_notificationControls_commandTheService() {
        start()
        // Starts a lesson so the notification shows its title and cover.
        playLesson(0)
        waitFor("playing") { playing() }
        assertEquals("腹式呼吸", notice().title())
        // the track's cover (the stand-in serves a 320×320 square), not the logo the layout starts with
        waitFor("cover") { (notice().findViewById<ImageView>(R.id.notice_couver).drawable as BitmapDrawable).bitmap.width == 320 }
        notice().findViewById<View>(R.id.m_pause).performClick()
        waitFor("paused") { !playing() }
        notice().findViewById<View>(R.id.m_play).performClick()
        waitFor("playing") { playing() }
        notice().findViewById<View>(R.id.m_next).performClick()
        // The notification buttons move the service's position, and the rebuilt notification shows
        // the new title.
        waitFor("next") { service.position == 1 && playing() && notice().title() == "四七八呼吸法" }
        notice().findViewById<View>(R.id.m_pre).performClick()
        waitFor("previous") { service.position == 0 && playing() && notice().title() == "腹式呼吸" }
        val rain = SingleClass().apply { // a track whose cover cannot be fetched
            id = "101"; audio_id = "101"; name = "细雨"; is_vip = "0"; is_audition = "0"
            sound_url = AppHost.server.baseUrl + "media/rain_light.mp3"; image = AppHost.server.baseUrl + "media/rain_light.gif"
        }
        // Replaces the queue through main's controller with one track whose cover image fails to
        // load.
        main.controller!!.setMusics(arrayListOf(rain), 0)
        // Playback and the title still update when the cover cannot be loaded.
        waitFor("playing without its cover") { playing() && notice().title() == "细雨" }
    }
}
