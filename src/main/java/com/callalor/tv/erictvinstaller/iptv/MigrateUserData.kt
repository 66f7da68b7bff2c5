package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase

/**
 * Copies the legacy profile's favorites and playbacks into the scoped profile's
 * database. Only runs when the scoped database has no favorites and no playbacks.
 */
suspend fun migrateUserData(context: Context, scopedProfileId: String, legacyProfileId: String) {
    val scoped = UserDatabase.get(context, scopedProfileId).userDao()
    // Rows in either table mean migration is treated as done, so repeated calls leave existing
    // scoped favorites and playbacks untouched.
    if (scoped.getFavorites().isNotEmpty() || scoped.getAllPlaybacks().isNotEmpty()) return
    val legacy = UserDatabase.get(context, legacyProfileId).userDao()
    legacy.getFavorites().forEach { scoped.upsertFavorite(it) }
    legacy.getAllPlaybacks().forEach { scoped.upsertPlayback(it) }
}
