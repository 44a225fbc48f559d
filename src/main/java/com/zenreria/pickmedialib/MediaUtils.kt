package com.zenreria.pickmedialib

import android.app.Activity
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

object MediaUtils {
    private val AUDIO_EXTENSIONS = setOf("mp3", "wav", "aac", "m4a", "flac", "ogg", "amr")

    /** Milliseconds as "mm:ss" (minutes not capped), for the seek bar indicators. */
    @JvmStatic
    fun updateTime2(ms: Long): String {
        val s = ms / 1000
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }

    /** Milliseconds as "HH:mm:ss". */
    @JvmStatic
    fun updateTime3(ms: Int): String {
        val s = ms / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    /** prefix + the cut length as "HH:mm:ss", counted in the whole seconds the cut uses. */
    @JvmStatic
    fun formatTimeUnit2(prefix: String, right: Long, left: Long): CharSequence =
        prefix + updateTime3(((right / 1000 - left / 1000) * 1000).toInt())

    /** Asks the media scanner to (re)index the file, so galleries and players see it. */
    @JvmStatic
    fun refreshSystemMedia(context: Context, path: String?) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    @JvmStatic
    fun deleteAudio(context: Context, path: String) =
        delete(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path)

    @JvmStatic
    fun deleteVideo(context: Context, path: String) =
        delete(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path)

    @JvmStatic
    fun deletePicture(context: Context, path: String) =
        delete(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path)

    private fun delete(context: Context, uri: Uri, path: String) {
        context.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(path))
        File(path).delete()
    }

    /** Lists the audio files of [dir] (newest first) off the main thread; the callback runs on it. */
    @JvmStatic
    fun loadAudios(activity: Activity?, dir: String, callback: LoadMediaCallback) {
        thread {
            val files = File(dir).listFiles { f -> f.isFile && f.extension.lowercase() in AUDIO_EXTENSIONS }
            val data = files.orEmpty().sortedByDescending { it.lastModified() }
                .mapTo(ArrayList()) { MediaModel(it.name, it.absolutePath) }
            activity?.runOnUiThread { callback.callback(data) }
        }
    }

    fun interface LoadMediaCallback {
        fun callback(data: ArrayList<MediaModel>?)
    }
}
