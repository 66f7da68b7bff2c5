/*
 * Holds the startup chooser's catalog state as Compose snapshot state, with matching fields for
 * VOD and for series. Each write makes composables that read the field recompose.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class StartupChooserCatalogUiState {
    /**
     * Stays null until a caller assigns a loaded index.
     */
    var vodIndex by mutableStateOf<CatalogTitleIndex?>(null)
    var seriesIndex by mutableStateOf<CatalogTitleIndex?>(null)
    var vodIndexLoading by mutableStateOf(false)
    var seriesIndexLoading by mutableStateOf(false)
    var vodMatchCount by mutableStateOf(0)
    var seriesMatchCount by mutableStateOf(0)
    /**
     * Millisecond values start at 0L until a caller writes one.
     */
    var vodLastSyncMs by mutableStateOf(0L)
    var seriesLastSyncMs by mutableStateOf(0L)
    var vodFullCatalogSyncMs by mutableStateOf(0L)
    var seriesFullCatalogSyncMs by mutableStateOf(0L)
    var vodCatalogComplete by mutableStateOf(false)
    var seriesCatalogComplete by mutableStateOf(false)
    /**
     * Null means no auto-sync message is set.
     */
    var autoSyncInfo by mutableStateOf<String?>(null)
    var autoSyncTriggered by mutableStateOf(false)
}
