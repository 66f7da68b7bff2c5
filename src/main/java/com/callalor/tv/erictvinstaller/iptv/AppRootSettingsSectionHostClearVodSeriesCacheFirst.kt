/*
 * Delegates to syncConfigActions.clearVodSeriesCache and returns the string it produces unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun clearVodSeriesCacheFirst(
    syncConfigActions: AppRootSyncConfigActions
): String {
    return syncConfigActions.clearVodSeriesCache()
}
