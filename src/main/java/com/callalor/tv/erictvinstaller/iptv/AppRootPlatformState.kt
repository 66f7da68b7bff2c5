/*
 * Holds Compose-observable state for platform filtering of VOD and series: dialogs, selected
 * platforms, per-platform counts, loaded rows and entries, scan progress and refresh ticks. VOD
 * and series each get a matching set of fields. Writing any mutableStateOf-backed property
 * notifies the composables that read it. The two row caches are plain maps, so they notify no one.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.callalor.tv.erictvinstaller.iptv.db.StreamPosterRow

class AppRootPlatformState(
    initialVodSelectedPlatforms: Set<String>,
    initialSeriesSelectedPlatforms: Set<String>,
    initialVodPlatformsEnabled: Boolean,
    initialSeriesPlatformsEnabled: Boolean,
) {
    var warmupDialog by mutableStateOf<PlatformWarmupDialogState?>(null)
    var selectionDialog by mutableStateOf<PlatformSelectionDialogState?>(null)
    var vodSelectedPlatforms by mutableStateOf(initialVodSelectedPlatforms)
    var seriesSelectedPlatforms by mutableStateOf(initialSeriesSelectedPlatforms)
    var vodPlatformsEnabled by mutableStateOf(initialVodPlatformsEnabled)
    var seriesPlatformsEnabled by mutableStateOf(initialSeriesPlatformsEnabled)
    var vodCounts by mutableStateOf<Map<String, Int>>(emptyMap())
    var seriesCounts by mutableStateOf<Map<String, Int>>(emptyMap())
    /**
     * Both keys start null, before any key has been set.
     */
    var loadedVodKey by mutableStateOf<String?>(null)
    var loadedSeriesKey by mutableStateOf<String?>(null)
    var loadedVodRawRows by mutableStateOf<List<StreamPosterRow>>(emptyList())
    var loadedSeriesRawRows by mutableStateOf<List<StreamPosterRow>>(emptyList())
    internal var loadedVodEntries by mutableStateOf<List<PosterEntry>>(emptyList())
    internal var loadedSeriesEntries by mutableStateOf<List<PosterEntry>>(emptyList())
    /**
     * Adding to these maps triggers no recomposition, because they are not snapshot state.
     */
    val vodRowsCache = mutableMapOf<String, List<StreamPosterRow>>()
    val seriesRowsCache = mutableMapOf<String, List<StreamPosterRow>>()
    var vodScanState by mutableStateOf(PlatformScanUiState())
    var seriesScanState by mutableStateOf(PlatformScanUiState())
    /**
     * Both ticks start at zero, and any write to them is a state change that readers observe.
     */
    var vodFullRefreshTick by mutableStateOf(0L)
    var seriesFullRefreshTick by mutableStateOf(0L)
}
