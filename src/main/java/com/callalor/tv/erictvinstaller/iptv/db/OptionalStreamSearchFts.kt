package com.callalor.tv.erictvinstaller.iptv.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Optional full-text table `streams_fts` (rowid = streams rowid) read by IptvDao.searchStreamsFullText.
 * A SQLite build without FTS4 leaves it absent; callers then fall back to LIKE searches.
 */
fun ensureOptionalStreamSearchFts(db: SupportSQLiteDatabase) {
    runCatching { db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS streams_fts USING fts4(name)") }
}

/** Drops the full-text rows left without their stream once streams of [types] are deleted. */
fun clearOptionalStreamSearchFtsForTypes(db: SupportSQLiteDatabase, types: List<String>) {
    if (types.isEmpty()) return
    runCatching { db.execSQL("DELETE FROM streams_fts WHERE rowid NOT IN (SELECT rowid FROM streams)") }
}
