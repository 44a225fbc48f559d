package com.zenreria.pickmedialib

import java.io.File

object FileUtils {

    /** Creates the folder and its missing parents; true when the folder exists afterwards. */
    @JvmStatic
    fun createFolder(path: String): Boolean {
        val dir = File(path)
        if (!dir.exists()) dir.mkdirs()
        return dir.isDirectory
    }
}
