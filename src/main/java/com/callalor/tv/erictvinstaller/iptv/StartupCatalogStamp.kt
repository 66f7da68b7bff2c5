package com.callalor.tv.erictvinstaller.iptv

import androidx.sqlite.db.SupportSQLiteDatabase

// Count and latest update time of the active streams of the given type.
private suspend fun SupportSQLiteDatabase.startupCatalogStamp(type: ContentType): Pair<Long, Long> =
    query(
        "SELECT COUNT(*), COALESCE(MAX(updatedAtMs), 0) FROM StreamEntity " +
            "WHERE type = ? AND isActive = 1",
        arrayOf<Any>(type.name)
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getLong(0) to cursor.getLong(1) else 0L to 0L
    }
