package com.zenreria.zdzq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.qmuiteam.qmui.widget.popup.QMUIQuickAction
import com.zenreria.zdzq.activty.picter.CameraActivity
import com.zenreria.zdzq.activty.picter.PsSaveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    private fun startCamera(): CameraActivity =
            Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { looper.idle() }

    @Test
    fun countdownShutterOpensSaveScreenWithJpg() {
        val camera = startCamera()
        camera.findViewById<View>(R.id.qib_count_down).performClick()
        camera.findViewById<View>(R.id.qib_take_photo).performClick()
        looper.idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(camera).nextStartedActivity)
        var next: Intent? = null
        for (i in 0 until 40) {
            Thread.sleep(50)
            looper.idleFor(Duration.ofMillis(500))
            next = shadowOf(camera).nextStartedActivity ?: continue
            break
        }
        assertEquals(PsSaveActivity::class.java.name, next!!.component!!.className)
        val photo = File(next.getStringExtra("Picture")!!)
        assertTrue(photo.name.endsWith(".jpg") && photo.length() > 0)
        assertTrue(camera.isFinishing)
    }

    @Test
    fun chosenSizeIsTheSizeOnNextStart() {
        startCamera().findViewById<View>(R.id.qib_size).performClick()
        looper.idle()
        // The size popup is the newest window: its second action is 3:4.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
                .get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        val actions = ArrayList<View>()
        fun collect(v: View) {
            if (v is QMUIQuickAction.ItemView) actions.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(views.last() as View)
        actions[1].performClick()
        looper.idle()

        val camera = startCamera()
        val container = camera.findViewById<View>(R.id.fl_camera_container)
        assertEquals("3:4", (container.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertEquals(4f / 3, container.height.toFloat() / container.width, 0.02f)
    }

    @Test
    fun savingTwiceMakesOneCopy() {
        val src = File(App.getContext().cacheTempPath, "camera_test.jpg")
        src.outputStream().use {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val dir = File(App.getContext().imgPath)
        val before = dir.list()?.size ?: 0
        val intent = Intent(RuntimeEnvironment.getApplication(), PsSaveActivity::class.java).putExtra("Picture", src.path)
        val save = Robolectric.buildActivity(PsSaveActivity::class.java, intent).setup().get()
        val button = save.findViewById<View>(R.id.qtv_save)
        button.performClick()
        for (i in 0 until 40) {
            if (save.isFinishing) break
            Thread.sleep(50)
            looper.idle()
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(save).resultCode)
        button.performClick()
        looper.idle()
        val copies = dir.listFiles()!!
        assertEquals(before + 1, copies.size)
        assertTrue(copies.any { it.length() == src.length() })
    }
}
