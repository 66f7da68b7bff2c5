/*
 * Returns the writable SQLite handle of the database that AppDatabase.get opens for the active
 * playlist, so queries can run on it directly.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase

private suspend fun openStartupSearchDb(
    context: Context,
    activePlaylistId: String
): SupportSQLiteDatabase {
    return AppDatabase.get(context, activePlaylistId).openHelper.writableDatabase
}
