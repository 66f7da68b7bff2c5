/*
 * Refreshes every category of one type. It saves the fetched category list, then fetches, merges
 * and stamps each category's streams in turn, rebuilds the full-text search index, records the
 * sync time and clears the details request cache.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamApi
import com.callalor.tv.erictvinstaller.iptv.XtreamDetailsRequestCache

internal suspend fun XtreamRepository.refreshAllCategories(
    api: XtreamApi,
    type: ContentType,
    prefs: SharedPreferences,
    prefix: String
): String? {
    val (error, categories) = api.getCategories(type)
    if (error != null) return error
    room.saveCategories(type, categories)
    for (c in categories) {
        val (streamError, streams) = api.getStreams(type, c.id)
        // The first failing category stops the loop, so earlier categories stay merged but the
        // index rebuild, sync time and cache clear are skipped.
        if (streamError != null) return streamError
        room.mergeCategoryStreams(type, c.id, streams)
        stampCategorySync(type, c.id)
    }
    room.refreshStreamSearchFts(type)
    val now = System.currentTimeMillis()
    prefs.edit()
        .putLong(prefix + "_last_sync_ms", now)
        .putLong(scopedPrefsKey(prefix + "_last_sync_ms"), now)
        .apply()
    XtreamDetailsRequestCache.clearForType(type)
    return null
}
