/*
 * Performs the same delegation as clearVodSeriesCacheFirst, so calling either one has the same
 * effect.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun clearVodSeriesCacheSecond(
    syncConfigActions: AppRootSyncConfigActions
): String {
    return syncConfigActions.clearVodSeriesCache()
}
