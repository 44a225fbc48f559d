package com.zenreria.zdzq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenreria.pickmedialib.MediaModel
import com.zenreria.pickmedialib.PickerMediaActivity
import com.zenreria.zdzq.activty.audio.MergeActivity
import com.zenreria.zdzq.activty.audio.MixActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioMergeMixTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val app get() = RuntimeEnvironment.getApplication()
    private val audioDir get() = File(App.getContext().audioPath)

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    private fun seconds(f: File) =
        run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.path).trim().toDouble()

    /** A sine clip made by ffmpeg; the player shadow is told its length. */
    private fun clip(name: String, seconds: Int): MediaModel {
        val f = File(app.cacheDir, "$name.mp3")
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=f=440:d=$seconds", f.path)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
        return MediaModel("$name.mp3", f.path, seconds * 1000L)
    }

    /** Opens the screen and hands it the clips as the picker's result. */
    private fun <T : Activity> open(cls: Class<T>, vararg clips: MediaModel): T {
        val a = Robolectric.buildActivity(cls).setup().get()
        a.findViewById<View>(R.id.ll_music).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(PickerMediaActivity::class.java.name, request.intent.component!!.className)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(PickerMediaActivity.DATA, arrayListOf(*clips)))
        looper.idle()
        return a
    }

    /** Drags a handle of row's trim bar from one time to another (the bar spans the clip). */
    private fun trim(a: Activity, row: Int, durMs: Int, fromMs: Int, toMs: Int) {
        val crop = a.findViewById<ViewGroup>(R.id.ll_music_list).getChildAt(row).findViewById<View>(R.id.crop_view1)
        val x = { ms: Int -> crop.width * ms / durMs.toFloat() }
        for ((action, ms) in listOf(MotionEvent.ACTION_DOWN to fromMs, MotionEvent.ACTION_MOVE to toMs, MotionEvent.ACTION_UP to toMs))
            crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(ms), 10f, 0))
    }

    /** Taps save, waits for the screen to close and returns the one new file. */
    private fun save(a: Activity): File {
        val before = audioDir.listFiles().orEmpty().toSet()
        a.findViewById<View>(R.id.qib_save).performClick()
        for (i in 0 until 300) {
            if (a.isFinishing) break
            Thread.sleep(50)
            looper.idle()
        }
        assertTrue(a.isFinishing)
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        return (audioDir.listFiles().orEmpty().toSet() - before).single()
    }

    @Test
    fun mergePlaysBothTrimsOneAfterTheOther() {
        val a = open(MergeActivity::class.java, clip("a", 4), clip("b", 3))
        trim(a, 0, 4000, 0, 1000)
        trim(a, 1, 3000, 3000, 2000)
        val out = save(a)
        assertTrue(out.name.endsWith(".mp3"))
        assertEquals(3.0 + 2.0, seconds(out), 0.25)
        assertTrue(File(App.getContext().cacheTempPath).listFiles().orEmpty().isEmpty())
    }

    @Test
    fun mixLastsAsTheLongestOrTheShortestClip() {
        for ((button, expected) in listOf(R.id.rb_mix1 to 4.0, R.id.rb_mix2 to 3.0)) {
            val a = open(MixActivity::class.java, clip("a", 4), clip("b", 3))
            a.findViewById<View>(button).performClick()
            assertEquals(expected, seconds(save(a)), 0.25)
        }
    }

    @Test
    fun clipTrimmedUnderOneSecondIsNotSaved() {
        val a = open(MergeActivity::class.java, clip("a", 4), clip("b", 3))
        trim(a, 1, 3000, 3000, 900)
        a.findViewById<View>(R.id.qib_save).performClick()
        Thread.sleep(500)
        looper.idle()
        assertEquals("裁剪时长最短1秒钟", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertTrue(audioDir.listFiles().orEmpty().isEmpty())
    }
}
