package com.zenreria.zdzq

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenreria.zdzq.activty.audio.MyVedioActivity
import com.zenreria.zdzq.adapter.WorkAdapter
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyWorksTest {
    private lateinit var dir: File
    private lateinit var list: RecyclerView
    private val adapter get() = list.adapter as WorkAdapter

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        dir = File(App.getContext().audioPath)
        dir.mkdirs()
        File(dir, "take1.wav").writeBytes(ByteArray(64))
        File(dir, "take2.mp3").writeBytes(ByteArray(64))
        list = Robolectric.buildActivity(MyVedioActivity::class.java).setup().get().findViewById(R.id.recycler_work)
        // loadAudios lists the folder off the main thread
        val end = System.currentTimeMillis() + 5000
        while (adapter.itemCount == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) }
    }

    /** Clicks a row's action on the take1.wav row. */
    private fun clickOnTake1(id: Int) {
        val row = adapter.data.indexOfFirst { it.name == "take1.wav" }
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(id).performClick()
        idle()
    }

    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun dialogAction(label: String) {
        find(dialogView()) { it is TextView && it.text.toString() == label }!!.performClick()
        idle()
    }

    @Test
    fun twoFilesGiveTwoRows() {
        assertEquals(2, adapter.itemCount)
        assertEquals(setOf("take1.wav", "take2.mp3"), adapter.data.map { it.name }.toSet())
        assertTrue(find(list) { it is TextView && it.text.toString() == "take2.mp3" } != null)
    }

    @Test
    fun renameKeepsTheExtension() {
        clickOnTake1(R.id.rename)
        val edit = find(dialogView()) { it is EditText } as EditText
        assertEquals("take1", edit.text.toString())
        edit.setText("mix")
        dialogAction("确定")
        assertTrue(File(dir, "mix.wav").exists())
        assertFalse(File(dir, "take1.wav").exists())
        assertTrue(adapter.data.any { it.name == "mix.wav" && it.path == File(dir, "mix.wav").absolutePath })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun emptyNameIsRefused() {
        clickOnTake1(R.id.rename)
        (find(dialogView()) { it is EditText } as EditText).setText("")
        dialogAction("确定")
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(File(dir, "take1.wav").exists())
    }

    @Test
    fun deleteRemovesTheFileAfterConfirm() {
        clickOnTake1(R.id.delete)
        assertTrue(File(dir, "take1.wav").exists())
        dialogAction("确定")
        assertFalse(File(dir, "take1.wav").exists())
        assertEquals(listOf("take2.mp3"), adapter.data.map { it.name })
    }
}
