/*
 * Reads the hidden-category keys stored as a JSON array string per profile, playlist and content
 * type, and extracts numeric Xtream ids from keys of the form xtream:<id>.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray

fun appRootHiddenXtreamCategoryIds(hiddenKeys: Set<String>): Set<Int> {
    if (hiddenKeys.isEmpty()) return emptySet()
    val ids = mutableSetOf<Int>()
    for (k in hiddenKeys) {
        // Keys without the prefix or with a non-numeric suffix, such as xtream:abc, are skipped.
        if (!k.startsWith("xtream:")) continue
        k.removePrefix("xtream:").toIntOrNull()?.let(ids::add)
    }
    return ids
}

fun appRootHiddenCategoryKeysFromPrefs(
    prefs: SharedPreferences,
    profileId: String,
    activePlaylistId: String?,
    type: ContentType,
): Set<String> {
    val raw = prefs.getString("hidden_categories_${profileId}_${activePlaylistId}_${type.name}", null) ?: return emptySet()
    // Malformed JSON yields an empty set instead of throwing, and blank entries are dropped.
    return runCatching {
        val arr = JSONArray(raw)
        buildSet {
            for (i in 0 until arr.length()) {
                arr.optString(i).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }.getOrDefault(emptySet())
}
