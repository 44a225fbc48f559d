/*
 * Shows the user's saved works from the app's audio directory in a list, where each entry can be
 * copied, deleted, renamed or shared. init sets up the top bar and the adapter, then reads the
 * directory through MediaUtils only when MANAGE_EXTERNAL_STORAGE is already granted; otherwise the
 * empty image is shown. All row actions pass through one child-click listener that branches on the
 * clicked view id. The adapter in mAdapter is shared by that listener, loadData and isEmpty, and
 * isEmpty is called after the list changes so the empty image matches the item count.
 */
package com.zenreria.zdzq.activty.audio

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.zenreria.pickmedialib.MediaModel
import com.zenreria.pickmedialib.MediaUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.WorkAdapter
import com.zenreria.zdzq.util.FileUtils
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import kotlinx.android.synthetic.main.activity_myaudio.*
import org.jetbrains.anko.startActivity

class MyVedioActivity : AdActivity() {
    companion object {
        /**
         * A null context is ignored and nothing is started.
         */
        fun show(context: Context?) {
            context?.apply {
                startActivity<MyVedioActivity>()
            }
        }
    }
    /**
     * Stays null until init calls initAdapter.
     */
    var mAdapter: WorkAdapter? = null

    override fun getContentViewId(): Int {
        return R.layout.activity_myaudio
    }

    override fun init() {
        topBar.setTitle("我的作品")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // Guards against building a second adapter and listener if init runs again.
        if (mAdapter == null) initAdapter()
        // The permission is only checked here, never requested, so without it the list stays
        // unloaded.
        if (XXPermissions.isGranted(mContext, Permission.MANAGE_EXTERNAL_STORAGE)) {
            loadData()
        } else {
            empty_work.hide()
            iv_empty.visibility = View.VISIBLE
        }
        showFeedAd(fl)
    }

    private fun initAdapter() {
        mAdapter = WorkAdapter()
        // Only these ids are routed to the child click listener below.
        mAdapter?.addChildClickViewIds(R.id.rename, R.id.delete, R.id.share, R.id.load)
        mAdapter?.setOnItemChildClickListener { _, view, position ->
            run {
                // May be null, so each branch goes through item?.apply; in the load branch the
                // loading dialog is still hidden and the toast still shown.
                val item = mAdapter!!.getItem(position)
                when (view.id) {
                    R.id.load -> {
                        showLoading("正在下载...")
                        // Copy the work under a random name with its own extension after a short delay
                        topBar.postDelayed({
                            item?.apply {
                                // The extension is taken from the last dot, so a work named
                                // "song.mp3" is copied as a random name plus ".mp3" in the same
                                // directory.
                                val copy = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() +
                                        name.substring(name.lastIndexOf("."))
                                FileUtils.copyFile(
                                    App.getContext().audioPath + "/" + name,
                                    copy
                                )
                                Log.d(
                                    "RO123",
                                    "path:" + copy
                                )
                                // Asks the system media store to pick up the new copy.
                                MediaUtils.refreshSystemMedia(mContext, copy)
                            }
                            hideLoading()
                            Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show()
                        }, 2000L)
                    }
                    R.id.delete -> item?.apply {
                        QMUIDialog.MessageDialogBuilder(mContext)
                            .setMessage("确定删除此文件？")
                            .addAction("取消") { dialog, _ ->
                                dialog.dismiss()
                            }.addAction("确定") { dialog, _ ->
                                dialog.dismiss()
                                // Looked up again by position when the user confirms, so it is
                                // whatever row sits at that position at that moment.
                                val other = mAdapter!!.getItem(position)
                                FileUtils.delFile(other.path)
                                mAdapter!!.remove(other)
                                // Deleting the last remaining entry makes iv_empty visible again.
                                isEmpty()
                            }.show()
                    }
                    R.id.rename -> item?.apply {
                        val builder = QMUIDialog.EditTextDialogBuilder(mContext)
                        // Pre-fills the name without its extension, so "song.mp3" shows as "song".
                        builder.setDefaultText(
                            name.substring(
                                0,
                                name.lastIndexOf(".")
                            )
                        )
                        builder.addAction("取消") { dialog, _ -> dialog.dismiss() }
                        builder.addAction("确定") { dialog, _ ->
                            val filename = builder.editText.text.toString()
                            // An empty name keeps the dialog open and only shows a toast.
                            if (filename.isEmpty()) {
                                Toast.makeText(this@MyVedioActivity, "请输入名称", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                dialog.dismiss()
                                // The typed name keeps the old extension and lands in the audio
                                // directory, so "demo" for "song.mp3" becomes audioPath/demo.mp3.
                                val newVideoFile = FileUtils.renameFile(
                                    path, App.getContext().audioPath +
                                            "/" + filename +
                                            name.substring(
                                                name.lastIndexOf(".")
                                            )
                                )
                                // The item's fields are updated from the renamed file before
                                // setData redraws that row.
                                name = newVideoFile.getName()
                                path = newVideoFile.absolutePath
                                mAdapter?.setData(position, this)
                            }
                        }
                        builder.show()
                    }
                    R.id.share -> item?.apply {
                        FileUtils.shareFile(mActivity, path)
                    }
                }
            }
        }

        recycler_work.layoutManager = LinearLayoutManager(mContext)
        (recycler_work.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_work.adapter = mAdapter
    }

    private fun loadData() {
        MediaUtils.loadAudios(mActivity,
            App.getContext().audioPath,
            object : MediaUtils.LoadMediaCallback {
                // Replaces the whole list with the loaded data, and isEmpty then decides the empty
                // image from the new count.
                override fun callback(data: ArrayList<MediaModel>?) {
                    mAdapter?.setNewInstance(data)
                    empty_work.hide()
                    isEmpty()
                }
            })
    }

    /**
     * Shows iv_empty when there is no adapter or it has no items, and hides it otherwise.
     */
    fun isEmpty() {
        mAdapter?.apply {
            if (itemCount > 0) iv_empty.visibility = View.GONE else iv_empty.visibility =
                View.VISIBLE
        } ?: run { iv_empty.visibility = View.VISIBLE }
    }

}
