/*
 * Runs one platform refresh pass for films or series, passing no refreshed stream ids and
 * forceFullRefresh false; any other content type returns at once. The two branches differ only in
 * content type and in which callback receives state updates, so VOD and series scan states stay
 * apart.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun appRootRunWholePlatformGroupAnalysis(
    type: ContentType,
    catalogDao: IptvDao?,
    platformScanProfile: PlatformScanProfile,
    userActionPriority: UserActionPriority,
    shouldPause: () -> Boolean,
    onVodStateUpdated: (PlatformScanUiState) -> Unit,
    onSeriesStateUpdated: (PlatformScanUiState) -> Unit
) {
    when (type) {
        ContentType.VOD -> runPlatformRefreshPass(
            type = ContentType.VOD,
            catalogDao = catalogDao,
            profile = platformScanProfile,
            userActionPriority = userActionPriority,
            refreshedStreamIds = null,
            onStateUpdated = onVodStateUpdated,
            shouldPause = shouldPause,
            forceFullRefresh = false
        )

        ContentType.SERIES -> runPlatformRefreshPass(
            type = ContentType.SERIES,
            catalogDao = catalogDao,
            profile = platformScanProfile,
            userActionPriority = userActionPriority,
            refreshedStreamIds = null,
            onStateUpdated = onSeriesStateUpdated,
            shouldPause = shouldPause,
            forceFullRefresh = false
        )

        else -> Unit
    }
}
