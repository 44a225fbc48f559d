/*
 * Opens one private SharedPreferences file by the given name and reads or writes int and boolean
 * values by key. Reads return the given default for a missing key, and writes use apply, which
 * saves in the background and returns at once.
 */
package com.zenreria.zdzq.util

import android.content.Context
import android.content.SharedPreferences

/**
 * One SharedPreferences file, read and written by key.
 */
class SharedPreferencesUtils(context: Context, fileName: String) {

    private val sp: SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun getValue(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun getValue(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    fun putValue(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    fun putValue(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }
}
