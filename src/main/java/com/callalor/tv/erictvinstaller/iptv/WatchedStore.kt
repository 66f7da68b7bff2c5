package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

/** The watched state of this install ("watched_content"). */
object WatchedStore {
    fun prefsFor(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("watched_content", Context.MODE_PRIVATE)
}
