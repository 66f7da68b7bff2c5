/*
 * Delegates straight to isOptionalStreamSearchGenerationReady with the same database, type name
 * and current-source flag, and returns its answer unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.sqlite.db.SupportSQLiteDatabase

import com.callalor.tv.erictvinstaller.iptv.db.isOptionalStreamSearchGenerationReady

private suspend fun isStartupSearchReady(
    searchDb: SupportSQLiteDatabase,
    typeName: String,
    requireCurrentSource: Boolean
): Boolean {
    return isOptionalStreamSearchGenerationReady(
        searchDb,
        typeName,
        requireCurrentSource
    )
}
