package com.zenreria.zdzq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenreria.zdzq.activty.picter.MosaicActivity
import com.zenreria.zdzq.activty.picter.PsFilterActivity
import com.zenreria.zdzq.activty.picter.PsGraffitiActivity
import com.zenreria.zdzq.activty.picter.PsStickerActivity
import com.zenreria.zdzq.activty.picter.TextActivity
import com.zenreria.zdzq.util.ThisUtils
import com.zero.magicshow.stickers.StickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PictureEditorsTest {
    private lateinit var before: Set<File>

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        before = files()
    }

    private fun files() = File(App.getContext().imgPath).listFiles()!!.toSet()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper (and lets worker threads run) until [done] or 8 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(done())
    }

    /** The picture the editor has just saved. */
    private fun saved(): Bitmap {
        waitFor { (files() - before).isNotEmpty() }
        Thread.sleep(100)
        return BitmapFactory.decodeFile((files() - before).single().path)
    }

    private fun solid(color: Int, w: Int = 200, h: Int = 100): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun pictureFile(color: Int) = File(RuntimeEnvironment.getApplication().cacheDir, "in.png").apply {
        outputStream().use { solid(color).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    private fun <T : Activity> start(cls: Class<T>, picture: String? = null): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).putExtra("Picture", picture))
            .setup().get().also { repeat(3) { idle() } }

    /** A finger stroke across the middle of the view. */
    private fun stroke(v: View) {
        val y = v.height / 2f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to v.width * .2f, MotionEvent.ACTION_MOVE to v.width * .8f,
                MotionEvent.ACTION_UP to v.width * .8f)) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idle()
    }

    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) }
    }

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    private fun clickItem(list: RecyclerView, position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 40 }

    @Test
    fun mosaicStrokeChangesOnlyTheStroke() {
        // Columns of black and white: a mosaic block of them turns grey.
        val stripes = solid(Color.WHITE, 200, 200)
        for (x in 0 until 200 step 2) for (y in 0 until 200) stripes.setPixel(x, y, Color.BLACK)
        ThisUtils.mPictureBitmap = stripes
        val mosaic = start(MosaicActivity::class.java)
        stroke(mosaic.findViewById(R.id.mosaic_view))
        click(mosaic, R.id.topbar_right_btn)
        val out = saved()
        val mid = out.getPixel(100, 100)
        assertTrue(mid != Color.BLACK && mid != Color.WHITE)
        for (x in 0 until 200) assertEquals(stripes.getPixel(x, 5), out.getPixel(x, 5))
    }

    @Test
    fun greyFilterSavesGreyPixels() {
        val filter = start(PsFilterActivity::class.java, pictureFile(0xFF3366CC.toInt()))
        waitFor { filter.mRecordBitmap.isNotEmpty() }
        repeat(3) { idle() }
        clickItem(filter.findViewById(R.id.recycler_filter), 1)
        click(filter, R.id.qmui_dialog_edit_right_icon)
        val c = saved().getPixel(100, 50)
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c))
        assertNotEquals(0xFF3366CC.toInt(), c)
    }

    @Test
    fun graffitiStrokeSavesItsColour() {
        val graffiti = start(PsGraffitiActivity::class.java, pictureFile(Color.WHITE))
        waitFor { ThisUtils.pictureBitmap != null && graffiti.findViewById<View>(R.id.graffiti).visibility == View.VISIBLE }
        repeat(3) { idle() }
        stroke(graffiti.findViewById(R.id.graffiti))
        click(graffiti, R.id.qmui_dialog_edit_right_icon)
        val out = saved()
        assertEquals(Color.rgb(0, 255, 255), out.getPixel(100, 50))
        assertEquals(Color.WHITE, out.getPixel(100, 5))
    }

    private fun startText(): TextActivity {
        ThisUtils.mPictureBitmap = solid(Color.WHITE)
        val text = start(TextActivity::class.java)
        waitFor { text.findViewById<RecyclerView>(R.id.recycler_picture_color).adapter!!.itemCount > 0 }
        click(text, R.id.qib_add)
        return text
    }

    private fun enterText(s: String) {
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        (find(dialog) { it is EditText } as EditText).setText(s)
        find(dialog) { it is TextView && it.text.toString() == "确定" }!!.performClick()
        idle()
    }

    @Test
    fun textSavesChangedPixelsUnderIt() {
        val text = startText()
        enterText("字")
        click(text, R.id.topbar_right_btn)
        val out = saved()
        assertTrue((80 until 120).any { x -> (40 until 60).any { y -> out.getPixel(x, y) != Color.WHITE } })
        assertEquals(Color.WHITE, out.getPixel(5, 5))
    }

    @Test
    fun emptyTextIsRefused() {
        val text = startText()
        enterText("")
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(text.findViewById<StickerView>(R.id.sticker_view).isNoneSticker)
    }

    @Test
    fun placedStickerIsInTheSavedJpg() {
        ThisUtils.mPictureBitmap = solid(Color.BLUE, 300, 300)
        val sticker = start(PsStickerActivity::class.java)
        clickItem(sticker.findViewById(R.id.recycler_sticker_type), 0)
        repeat(10) { idle() }
        clickItem(sticker.findViewById(R.id.recycler_sticker), 0)
        click(sticker, R.id.top_bar_right_image)
        val out = saved()
        assertTrue(near(0xe53935, out.getPixel(150, 150)))
        assertTrue(near(Color.BLUE, out.getPixel(10, 10)))
    }
}
