package com.zenreria.zdzq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.zenreria.zdzq.activty.SimplePlayer
import com.zenreria.zdzq.activty.vedio.JoinerActivity
import com.zenreria.zdzq.activty.vedio.ShiPinActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var host: Activity
    private lateinit var before: Set<String>

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        before = File(app.videoPath).list()!!.toSet()
    }

    private fun ffmpeg(name: String, vararg args: String): String {
        val out = File(app.cacheDir, name).path
        ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + out).inheritIO().start().waitFor()
        return out
    }

    private fun video(name: String, size: String, seconds: Int, audio: Boolean = true) = ffmpeg(name,
        "-f", "lavfi", "-i", "testsrc=s=$size:d=$seconds", *if (audio) arrayOf("-f", "lavfi", "-i", "sine=d=$seconds") else arrayOf())

    private fun probe(path: String, entries: String) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
        "-of", "csv=p=0", path).start().inputStream.bufferedReader().readText().trim()

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun newVideos() = File(app.videoPath).list()!!.filter { it !in before }.map { File(app.videoPath, it).path }

    private fun dub(video: String): Activity {
        ShiPinActivity.show(host, video, ffmpeg("a.m4a", "-f", "lavfi", "-i", "sine=f=880:d=5"))
        val activity = Robolectric.buildActivity(ShiPinActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        activity.findViewById<View>(R.id.daochu).performClick()
        return activity
    }

    @Test
    fun dubbingMixesTheAudioIntoANewVideoOfTheVideosLength() {
        val activity = dub(video("v.mp4", "160x120", 3))
        waitUntil { activity.isFinishing }
        assertEquals("视频已保存~", ShadowToast.getTextOfLatestToast())
        val out = newVideos().single()
        assertTrue(out.endsWith(".mp4"))
        assertEquals(3.0, probe(out, "format=duration").toDouble(), 0.2)
        assertEquals(listOf("video", "audio"), probe(out, "stream=codec_type").lines())
    }

    @Test
    fun dubbingAVideoWithoutSoundFailsAndLeavesNoFile() {
        val activity = dub(video("mute.mp4", "160x120", 2, audio = false))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("合成失败，可能格式不支持或已处理过！", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(emptyList<String>(), newVideos())
    }

    /** Presses the bar at fraction [from] of its width and drags to [to]. */
    private fun drag(bar: View, from: Float, to: Float) {
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * f, bar.height / 2f, 0))
        }
    }

    @Test
    fun joiningTwoTrimsGivesOneVideoAtTheTallerSizeAndPlaysIt() {
        val paths = arrayListOf(video("j1.mp4", "160x120", 5), video("j2.mp4", "120x240", 3))
        val sizes = listOf(160 to 120, 120 to 240)
        paths.forEachIndexed { i, path ->
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "${sizes[i].first}")
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "${sizes[i].second}")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(listOf(5000, 3000)[i], 0))
        }
        JoinerActivity.show(host, paths)
        val activity = Robolectric.buildActivity(JoinerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        listOf(R.id.video_view1, R.id.video_view2).forEachIndexed { i, id ->
            val player = MediaPlayer().apply { setDataSource(paths[i]); prepare() }
            shadowOf(activity.findViewById<VideoView>(id)).onPreparedListener.onPrepared(player)
        }
        // Video 1 keeps 0 s to 3.5 s (3 whole seconds), video 2 keeps 1.5 s to 3 s (1 s to 3 s).
        drag(activity.findViewById(R.id.sb_range_time1), 1f, 0.7f)
        drag(activity.findViewById(R.id.sb_range_time2), 0f, 0.5f)
        activity.findViewById<View>(R.id.top_bar_right_text).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast())
        val out = newVideos().single()
        assertEquals(5.0, probe(out, "format=duration").toDouble(), 0.2)
        assertEquals(listOf("video,120,240", "audio"), probe(out, "stream=codec_type,width,height").lines())

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(File(out).name, started.getStringExtra("title"))
        val player = Robolectric.buildActivity(SimplePlayer::class.java, started).setup().get()
        assertEquals(out, shadowOf(player.findViewById<VideoView>(R.id.video_view)).videoPath)
    }

    @Test
    fun joinerWithoutVideosCloses() {
        val activity = Robolectric.buildActivity(JoinerActivity::class.java, Intent(app, JoinerActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("视频有误或不存在！", ShadowToast.getTextOfLatestToast())
    }
}
