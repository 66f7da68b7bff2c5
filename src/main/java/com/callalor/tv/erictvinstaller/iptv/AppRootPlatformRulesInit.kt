/*
 * Prepares platform data for the active playlist at startup. It first upgrades the stored VOD and
 * series platform rules when their saved version is below 6. On low-RAM Fire TV devices it then
 * waits out the rest of a 60-second window since launch. Finally it loads the per-platform counts
 * and publishes them. Results leave only through the callbacks, in a fixed order: warmup dialog
 * cleared, VOD counts, series counts, loaded data cleared, then the VOD and series scan states.
 * Database work runs on Dispatchers.IO.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runPlatformRulesInit(
    prefs: android.content.SharedPreferences,
    activePlaylistId: String,
    appLaunchElapsedRealtimeMs: Long,
    onPlatformWarmupDialogCleared: () -> Unit,
    platformScanProfile: PlatformScanProfile,
    onVodPlatformCountsChange: (Map<String, Int>) -> Unit,
    onSeriesPlatformCountsChange: (Map<String, Int>) -> Unit,
    onLoadedPlatformDataCleared: () -> Unit,
    onVodPlatformScanStateChange: (PlatformScanUiState) -> Unit,
    onSeriesPlatformScanStateChange: (PlatformScanUiState) -> Unit,
    catalogDao: com.callalor.tv.erictvinstaller.iptv.db.IptvDao
) {
    // Each content type keeps its own rules version per playlist, so VOD and series are upgraded
    // independently.
    val platformRulesVersion = readPlatformRulesVersion(prefs, activePlaylistId, ContentType.VOD)
    val upgradeVod = platformRulesVersion < 6
    val upgradeSeries = readPlatformRulesVersion(prefs, activePlaylistId, ContentType.SERIES) < 6
    if (upgradeVod || upgradeSeries) {
        // A single upgrade call handles both types, and its flags say which ones to process.
        withContext(Dispatchers.IO) {
            upgradePlatformRules(
                vod = upgradeVod,
                catalogDao = catalogDao,
                series = upgradeSeries
            )
        }
        // Versions are written only after the upgrade returns. If it throws, the stored version
        // stays below 6 and the upgrade runs again on the next start.
        if (upgradeVod) writePlatformRulesVersion(
            prefs,
            activePlaylistId,
            ContentType.VOD,
            6
        )
        if (upgradeSeries) writePlatformRulesVersion(
            prefs,
            activePlaylistId,
            ContentType.SERIES,
            6
        )
    }
    // The wait is whatever remainingColdStartDelayMs reports for the 60-second window. A zero or
    // negative result means no wait.
    if (DeviceProfile.isLowRamFireTv()) {
        val remainingDelayMs = remainingColdStartDelayMs(
            appLaunchElapsedRealtimeMs,
            60_000L
        )
        if (remainingDelayMs > 0L) delay(remainingDelayMs)
    }
    onPlatformWarmupDialogCleared()

    val platformScanBudget = platformScanProfile.initialScanBudget
    val warmupMinPerGroup = platformScanProfile.warmupMinPerGroup
    val (vodRowsTotal, vodCounts) = withContext(Dispatchers.IO) {
        loadVodPlatformScanCounts(catalogDao)
    }
    val (seriesRowsTotal, seriesCounts) = withContext(Dispatchers.IO) {
        loadSeriesPlatformScanCounts(catalogDao)
    }
    // A type counts as loaded only when at least one row was scanned. An empty catalog leaves its
    // flags false.
    val vodCountsLoaded = vodRowsTotal > 0
    val seriesCountsLoaded = seriesRowsTotal > 0
    onVodPlatformCountsChange(vodCounts)
    onSeriesPlatformCountsChange(seriesCounts)
    onLoadedPlatformDataCleared()
    // The first, third and seventh arguments follow the loaded flag. The budget goes in twice when
    // the type is loaded; otherwise the first budget slot becomes 0. For example, a budget of 40
    // gives 40 and 40 when loaded, or 0 and 40 when not.
    onVodPlatformScanStateChange(
        PlatformScanUiState(
            vodCountsLoaded,
            false,
            vodCountsLoaded,
            0,
            0,
            warmupMinPerGroup,
            vodCountsLoaded,
            if (vodCountsLoaded) platformScanBudget else 0,
            platformScanBudget,
            vodCounts
        )
    )
    onSeriesPlatformScanStateChange(
        PlatformScanUiState(
            seriesCountsLoaded,
            false,
            seriesCountsLoaded,
            0,
            0,
            warmupMinPerGroup,
            seriesCountsLoaded,
            if (seriesCountsLoaded) platformScanBudget else 0,
            platformScanBudget,
            seriesCounts
        )
    )
}
