package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context

/** Profile sync v2 per data family: the local marks its cycles rest on. */
object ProfileSyncV2Families {
    /** The automatic restore of the backup was tried, so the families may push what is local. */
    fun markAutoRestoreAttempted(context: Context) {
        ProfileSyncV2Manager.v2Prefs(context).edit().putBoolean("families_auto_restore_attempted", true).apply()
    }
}
