package com.zenreria.zdzq

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.xiaopo.flying.puzzle.PuzzleView
import com.zenreria.pickmedialib.MediaModel
import com.zenreria.zdzq.activty.picter.JigsawActivity
import com.zenreria.zdzq.activty.picter.JigsawModelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JigsawTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun <T> poll(get: () -> T?): T {
        repeat(100) {
            looper.idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(30)
        }
        throw AssertionError("timed out")
    }

    private fun template(): JigsawModelActivity =
            Robolectric.buildActivity(JigsawModelActivity::class.java).setup().get().also { looper.idle() }

    /** The jigsaw as the template screen opens it: two straight columns (type 1, theme 0), a red and a blue picture. */
    private fun jigsaw(): JigsawActivity {
        val models = ArrayList<MediaModel>()
        for (color in intArrayOf(Color.RED, Color.BLUE)) {
            val file = File(app.cacheDir, "$color.png")
            val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            models.add(MediaModel(file.name, file.path))
        }
        val model = template()
        JigsawActivity.show(model, 1, 2, 0, models)
        return Robolectric.buildActivity(JigsawActivity::class.java, shadowOf(model).nextStartedActivity)
                .setup().get().also { looper.idle() }
    }

    private fun tap(view: View, x: Float, y: Float) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    @Test
    fun savesEachPictureInItsAreaWithoutTheSelectionMark() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val jigsaw = jigsaw()
        val view = jigsaw.findViewById<PuzzleView>(R.id.puzzle_view)
        // The left piece can be selected once the pictures have loaded.
        poll { tap(view, view.width / 4f, view.height / 2f); view.handlingPiece }
        val dir = File(App.getContext().imgPath)
        val before = dir.list()!!.toSet()
        jigsaw.findViewById<View>(R.id.topbar_right_btn).performClick()
        val png = poll { dir.listFiles()!!.firstOrNull { it.name !in before && it.name.endsWith(".png") } }
        val saved = BitmapFactory.decodeFile(png.path)
        assertEquals(view.width, saved.width)
        val left = saved.getPixel(saved.width / 4, saved.height / 2)
        val right = saved.getPixel(saved.width * 3 / 4, saved.height / 2)
        // Pieces take the order the pictures finish loading in.
        assertEquals(setOf(Color.RED, Color.BLUE), setOf(left, right))
        val pixels = IntArray(saved.width * saved.height)
        saved.getPixels(pixels, 0, saved.width, 0, 0, saved.width, saved.height)
        assertFalse(pixels.contains(0xFFFF9800.toInt()))
    }

    @Test
    fun nextWithoutTemplateAsksForOne() {
        template().findViewById<View>(R.id.topbar_right_btn).performClick()
        assertEquals("请先选择模板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotateWithoutSelectedPieceAsksForOne() {
        jigsaw().findViewById<View>(R.id.qtv_puzzle2).performClick()
        assertEquals("请先选中要旋转的图片", ShadowToast.getTextOfLatestToast())
    }
}
