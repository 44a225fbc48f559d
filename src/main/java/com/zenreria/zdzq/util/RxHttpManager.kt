package com.zenreria.zdzq.util

import android.content.Context

/** Holds the application context for network requests; no screen of this app makes one yet. */
object RxHttpManager {
    lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
