/*
 * Removes cached TMDB availability entries from SharedPreferences when the app version code or the
 * match-policy revision differs from the stored one. It then records both values, so a later call
 * with the same values does nothing, and it returns the number of entries removed.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal object TmdbMatchCacheVersionGate {
    const val KEY_LAST_CLEARED_VERSION_CODE = "tmdb_match_cache_cleared_version_code"
    const val KEY_MATCH_POLICY_REVISION = "tmdb_match_cache_policy_revision"
    const val MATCH_POLICY_REVISION = 2

    private val MATCH_CACHE_PREFIXES = listOf(
        "tmdb_avail_movies_",
        "tmdb_avail_series_"
    )

    fun clearOnVersionChange(
        prefs: SharedPreferences,
        currentVersionCode: Int
    ): Int {
        val lastClearedVersionCode = prefs.getInt(
            KEY_LAST_CLEARED_VERSION_CODE,
            Int.MIN_VALUE
        )
        val lastPolicyRevision = prefs.getInt(KEY_MATCH_POLICY_REVISION, 0)
        // On the first call the stored defaults, MIN_VALUE and 0, differ from the current values,
        // so that call clears.
        if (
            lastClearedVersionCode == currentVersionCode &&
            lastPolicyRevision == MATCH_POLICY_REVISION
        ) {
            return 0
        }

        val staleKeys = prefs.all.keys.filter { key ->
            MATCH_CACHE_PREFIXES.any(key::startsWith)
        }
        prefs.edit().apply {
            staleKeys.forEach(::remove)
            putInt(KEY_LAST_CLEARED_VERSION_CODE, currentVersionCode)
            putInt(KEY_MATCH_POLICY_REVISION, MATCH_POLICY_REVISION)
            apply()
        }
        return staleKeys.size
    }
}
