package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context

/**
 * Drops a playlist's pending first-install catalogue control (its `first_control_pending_at_ms`
 * mark); nothing in the build schedules that control yet, so only the mark is removed.
 */
fun cancelFirstInstallControl(context: Context, playlistId: String) {
    val prefs = context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    prefs.edit().remove("first_control_pending_at_ms_$playlistId").apply()
}
