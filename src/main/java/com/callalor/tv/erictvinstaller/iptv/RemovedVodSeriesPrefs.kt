/*
 * Clears one playlist's VOD and series catalog data, first in the Xtream repository and then in
 * the cache prefs, while holding that playlist's VOD, series and full-refresh sync mutexes.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamCatalogSyncCoordinator
import kotlinx.coroutines.sync.withLock

// Holds the VOD, series and full-refresh locks, in that order, while the caches are cleared.
internal suspend fun removeVodSeriesPrefsLocked(
    playlistId: String,
    actions: AppRootSyncConfigActions
): Int {
    val vodMutex = XtreamCatalogSyncCoordinator.mutex(playlistId, ContentType.VOD)
    val seriesMutex = XtreamCatalogSyncCoordinator.mutex(playlistId, ContentType.SERIES)
    val fullMutex = XtreamCatalogSyncCoordinator.fullRefreshMutex(playlistId)
    vodMutex.withLock {
        seriesMutex.withLock {
            fullMutex.withLock {
                // The repository cache is cleared before the prefs, and both happen inside all
                // three locks.
                actions.xtreamRepo.clearCatalogCacheForTypes(
                    ContentType.VOD,
                    ContentType.SERIES
                )
                // Returning from inside withLock still releases each mutex, innermost first, and
                // hands back the count from the prefs step.
                return actions.clearVodSeriesCachePrefs(playlistId)
            }
        }
    }
}
