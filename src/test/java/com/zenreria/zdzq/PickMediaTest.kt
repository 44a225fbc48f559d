package com.zenreria.zdzq

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quexin.pickmedialib.R
import com.zenreria.pickmedialib.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickMediaTest {

    @Test
    fun pickerReturnsCheckedAudiosInOrderBetweenMinAndMax() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Robolectric.buildContentProvider(FakeMediaProvider::class.java).create(MediaStore.AUTHORITY)
        val paths = listOf("a", "b", "c").associateWith { name ->
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.mp3")
                put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.AudioColumns.DURATION, 65_000)
            }
            val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
            app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
        }
        val contract = PickerMediaContract()
        // "b" comes preselected; at least and at most two may be picked.
        val parameter = PickerMediaParameter().audio().min(2).max(2)
            .pickerData(arrayListOf(MediaModel("b.mp3", paths.getValue("b"))))
        val activity = Robolectric.buildActivity(PickerMediaActivity::class.java, contract.createIntent(app, parameter))
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_media)
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as BaseQuickAdapter<MediaModel, *>
        assertEquals(3, adapter.itemCount)
        fun click(name: String) {
            val position = adapter.data.indexOfFirst { it.name == "$name.mp3" }
            recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        val confirm = activity.findViewById<android.view.View>(R.id.picker_confirm)

        click("b") // unchecks the preselected item
        click("c")
        confirm.performClick()
        assertEquals("请至少选择2个", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        click("a")
        click("b") // a third one is refused
        assertEquals("最多只能选择2个", ShadowToast.getTextOfLatestToast())
        confirm.performClick()

        assertTrue(activity.isFinishing)
        val result = contract.parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertTrue(result.isPicker())
        assertEquals(listOf("c.mp3", "a.mp3"), result.resultData.map { it.name })
        assertEquals(listOf(paths["c"], paths["a"]), result.getResultData<List<MediaModel>>().map { it.path })

        val back = Robolectric.buildActivity(PickerMediaActivity::class.java, contract.createIntent(app, parameter))
            .setup().get()
        back.onBackPressed()
        assertFalse(contract.parseResult(shadowOf(back).resultCode, shadowOf(back).resultIntent).isPicker)
    }

    @Test
    fun timeFormats() {
        assertEquals("00:01:05", MediaUtils.updateTime3(65_999))
        assertEquals("01:02:05", MediaUtils.updateTime3(3_725_000))
        assertEquals("01:05", MediaUtils.updateTime2(65_000L))
        // The cut runs from whole second 2 to whole second 7.
        assertEquals("裁剪时长：00:00:05", MediaUtils.formatTimeUnit2("裁剪时长：", 7_999L, 2_500L).toString())
    }

    @Test
    fun combineBitmapDrawsOverlayScaledOverBase() {
        val base = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val overlay = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.BLUE) }
        val result = ImageUtils.combineBitmap(base, overlay)
        assertEquals(Color.BLUE, result.getPixel(1, 1))
        assertEquals(Color.RED, result.getPixel(6, 6))
        assertEquals(Color.RED, base.getPixel(1, 1))
    }
}
