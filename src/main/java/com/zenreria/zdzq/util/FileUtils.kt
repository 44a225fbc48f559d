package com.zenreria.zdzq.util

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

object FileUtils {

    /** A file name without extension: the time to the second plus four random digits. */
    @JvmStatic
    fun getRandomFileName(): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + "_" + Random.nextInt(1000, 10000)

    @JvmStatic
    fun delFile(path: String) {
        File(path).delete()
    }

    @JvmStatic
    fun deleteFile(path: String) = delFile(path)

    /** Copies src to dst, making dst's folder when missing. */
    @JvmStatic
    fun copyFile(src: String?, dst: String?) {
        File(src!!).copyTo(File(dst!!), true)
    }

    /** Moves the file to newPath and returns the file it now is (the old one when newPath is taken or the move failed). */
    @JvmStatic
    fun renameFile(oldPath: String, newPath: String): File {
        val to = File(newPath)
        return if (!to.exists() && File(oldPath).renameTo(to)) to else File(oldPath)
    }

    /** Opens the system share sheet for a file, through this app's FileProvider. */
    @JvmStatic
    fun shareFile(context: Context, path: String) {
        val file = File(path)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "分享"))
    }
}
