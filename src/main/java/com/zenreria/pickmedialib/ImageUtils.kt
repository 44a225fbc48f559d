/*
 * Saves bitmaps as timestamp-named PNG or JPEG files in a folder, registers each file with the
 * media scanner, and draws one bitmap over another. The public save methods only choose the name
 * and format; save() creates the folder, writes the file and then starts the scan, in that order.
 */
package com.zenreria.pickmedialib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageUtils {

    /**
     * The name is exact to the millisecond. Locale.US keeps the digits ASCII whatever the device's
     * locale.
     */
    private fun newName(ext: String) =
        "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ext

    @JvmStatic
    fun getJpgName() = newName(".jpg")

    @JvmStatic
    fun saveBitmapPNG(context: Context, bitmap: Bitmap, dir: String) =
        save(context, bitmap, dir, newName(".png"), Bitmap.CompressFormat.PNG)

    @JvmStatic
    fun saveBitmapJPG(context: Context, bitmap: Bitmap?, dir: String) =
        save(context, bitmap, dir, getJpgName(), Bitmap.CompressFormat.JPEG)

    /** Writes the bitmap as dir/name, has it scanned into the media store and returns its path. */
    private fun save(context: Context, bitmap: Bitmap?, dir: String, name: String, format: Bitmap.CompressFormat): String {
        FileUtils.createFolder(dir)
        val file = File(dir, name)
        // Quality 95 applies to JPEG; PNG is lossless and ignores it. use closes the stream even
        // when compress throws.
        FileOutputStream(file).use { bitmap?.compress(format, 95, it) }
        MediaUtils.refreshSystemMedia(context, file.absolutePath)
        return file.absolutePath
    }

    /** A new bitmap: [base] with [overlay] drawn over it, stretched to the base's size. */
    @JvmStatic
    fun combineBitmap(base: Bitmap, overlay: Bitmap): Bitmap {
        // copy returns a mutable ARGB_8888 bitmap, so the caller's base is never drawn on.
        val result = base.copy(Bitmap.Config.ARGB_8888, true)
        // A null source rect takes the whole overlay and scales it into the destination rect; for
        // example, a 540x960 overlay on a 1080x1920 base is drawn at twice its size, and filtering
        // smooths the scaling.
        Canvas(result).drawBitmap(overlay, null, Rect(0, 0, result.width, result.height), Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }
}
