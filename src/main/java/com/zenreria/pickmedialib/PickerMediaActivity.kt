/*
 * Reads the media type, the limits and the preselection from its intent, asks for the matching
 * read permission, and then queries the media store, newest first. The checked list is the shared
 * state: load fills it from the preselection, toggle edits it, convert reads it on every bind, and
 * confirm returns it as the result under DATA.
 */
package com.zenreria.pickmedialib

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quexin.pickmedialib.R
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * Lists the device's audio, pictures or videos from the media store. The user checks between
 * min and max items and confirms; they come back in the order they were checked.
 */
class PickerMediaActivity : AppCompatActivity() {
    // The contract always sends all three.
    private val type get() = intent.getIntExtra(TYPE, 0)
    /**
     * Each read goes back to the intent extras. With no extra the value is 0.
     */
    private val min get() = intent.getIntExtra(MIN, 0)
    private val max get() = intent.getIntExtra(MAX, 0)
    /**
     * The order is the order in which items were checked. MediaModel does not override equals, so
     * contains and remove match by identity; entries must be the very instances the adapter holds.
     */
    private val checked = ArrayList<MediaModel>()
    private val adapter = object : BaseQuickAdapter<MediaModel, BaseViewHolder>(R.layout.item_picker_media) {
        override fun convert(holder: BaseViewHolder, item: MediaModel) {
            // Audio rows hide the thumbnail. Other rows load it from the file path with Glide.
            holder.setText(R.id.tv_name, item.name)
                .setGone(R.id.iv_thumb, type == PickerMediaParameter.AUDIO)
            holder.getView<CheckBox>(R.id.cb_check).isChecked = item in checked
            if (type != PickerMediaParameter.AUDIO) {
                Glide.with(holder.itemView).load(item.path).into(holder.getView<ImageView>(R.id.iv_thumb))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker_media)
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle(
            when (type) {
                PickerMediaParameter.AUDIO -> "选择音频"
                PickerMediaParameter.VIDEO -> "选择视频"
                else -> "选择图片"
            }
        )
        // Backing out leaves the result CANCELED, which the contract reads as "not picked".
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("确定", R.id.picker_confirm).setOnClickListener { confirm() }

        adapter.setOnItemClickListener { _, _, position -> toggle(position) }
        val recycler = findViewById<RecyclerView>(R.id.recycler_media)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        // From API 33, storage reading is split by media kind, so the permission follows the type.
        // Earlier levels use the single storage permission.
        val permission = when {
            Build.VERSION.SDK_INT < 33 -> Manifest.permission.READ_EXTERNAL_STORAGE
            type == PickerMediaParameter.AUDIO -> Manifest.permission.READ_MEDIA_AUDIO
            type == PickerMediaParameter.VIDEO -> Manifest.permission.READ_MEDIA_VIDEO
            else -> Manifest.permission.READ_MEDIA_IMAGES
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            load()
        } else {
            // If the user refuses, load never runs and the list stays empty.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) load()
            }.launch(permission)
        }
    }

    private fun load() {
        val uri = when (type) {
            PickerMediaParameter.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            PickerMediaParameter.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val columns = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
        val list = ArrayList<MediaModel>()
        // DATE_ADDED DESC puts the newest items first. Column 0 is the path and column 1 the
        // display name; a null name becomes "".
        contentResolver.query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                list.add(MediaModel(it.getString(1) ?: "", it.getString(0)))
            }
        }
        // The preselected items stay checked, in their original order.
        intent.getParcelableArrayListExtra<MediaModel>(DATA)?.forEach { old ->
            list.firstOrNull { it.path == old.path }?.let { checked.add(it) }
        }
        // Preselected items were matched by path to the freshly queried instances, so the identity
        // checks work, and any no longer in the store were dropped. checked is filled before this
        // call, so the first bind already shows their boxes.
        adapter.setNewInstance(list)
    }

    private fun toggle(position: Int) {
        val item = adapter.getItem(position)
        // remove returns true when the item was checked, which unchecks it. Otherwise the item is
        // added only while fewer than max are checked; for example, with max 2 and two items
        // checked, a third tap shows the toast and changes nothing.
        if (!checked.remove(item)) {
            if (checked.size >= max) {
                Toast.makeText(this, "最多只能选择${max}个", Toast.LENGTH_SHORT).show()
                return
            }
            checked.add(item)
        }
        // Rebinds only this row, so its box follows checked.
        adapter.notifyItemChanged(position)
    }

    private fun confirm() {
        // For example, with min 2 and one item checked, the toast shows and the screen stays open.
        if (checked.size < min) {
            Toast.makeText(this, "请至少选择${min}个", Toast.LENGTH_SHORT).show()
            return
        }
        // RESULT_OK carries the list in check order; the contract reads it back under DATA.
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(DATA, checked))
        finish()
    }

    companion object {
        /**
         * These extra keys are shared with PickerMediaContract for both the request and the
         * result.
         */
        const val TYPE = "type"
        const val MIN = "min"
        const val MAX = "max"
        const val DATA = "data"
    }
}
