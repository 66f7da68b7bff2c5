/*
 * Handles the user's requests to turn platform scanning for films (VOD) and series on or off,
 * pause it, or stop it. Each toggle is saved per playlist in the preferences, queues a profile
 * backup, and is mirrored in the shared platform state that drives the UI. Turning a type on is
 * refused while the other type is still working. On a first activation with no stored analyses, a
 * warmup dialog opens instead. Stopping also clears cached rows and counts, deletes stored
 * analyses and resets the warmup acknowledgment.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AppRootPlatformControlActions(
    private val prefs: SharedPreferences,
    private val uiState: AppRootUiState,
    private val platformState: AppRootPlatformState,
    private val scope: CoroutineScope,
    private val catalogDao: IptvDao,
    private val activePlaylistIdState: MutableState<String>,
    private val scheduleProfileDataBackup: (Boolean) -> Unit
) {
    /**
     * Read from the state on every access, so a launched coroutine uses whichever playlist is
     * active when it reads the value, not when it was launched.
     */
    private val activePlaylistId: String
        get() = activePlaylistIdState.value

    /**
     * Work counts as active while the type is enabled and either running or not yet completed. For
     * example, enabled=true, running=false, completed=false gives true.
     */
    fun platformWorkActive(enabled: Boolean, state: PlatformScanUiState): Boolean {
        return enabled && (state.running || !state.completed)
    }

    // Activation is blocked while the platforms of the other content type are still being worked on.
    fun platformActivationBlockMessage(type: ContentType): String? {
        val otherType = when (type) {
            ContentType.VOD -> if (platformWorkActive(platformState.seriesPlatformsEnabled, platformState.seriesScanState)) ContentType.SERIES else null
            ContentType.SERIES -> if (platformWorkActive(platformState.vodPlatformsEnabled, platformState.vodScanState)) ContentType.VOD else null
            else -> null
        }
        // Only VOD and SERIES block each other; any other type never gets a message.
        return otherType?.let { "Impossible pour le moment. Attendez la fin des plateformes ${if (it == ContentType.VOD) "films" else "séries"}." }
    }

    /**
     * The preference is written before the in-memory flag changes. For types other than VOD and
     * SERIES, only the preference and the backup happen.
     */
    fun updatePlatformToggle(type: ContentType, enabled: Boolean) {
        writePlatformGroupsEnabled(prefs, activePlaylistId, type, enabled)
        scheduleProfileDataBackup(false)
        when (type) {
            ContentType.VOD -> platformState.vodPlatformsEnabled = enabled
            ContentType.SERIES -> platformState.seriesPlatformsEnabled = enabled
            else -> Unit
        }
    }

    fun requestPlatformToggle(type: ContentType, enabled: Boolean) {
        val currentlyEnabled = when (type) {
            ContentType.VOD -> platformState.vodPlatformsEnabled
            ContentType.SERIES -> platformState.seriesPlatformsEnabled
            else -> false
        }
        // Turning off a type that is currently on opens a dialog and does not switch it off
        // directly. A type that is already off is simply written as off again.
        if (!enabled) {
            if (currentlyEnabled) {
                platformState.warmupDialog = PlatformWarmupDialogState(type, true)
            } else {
                updatePlatformToggle(type, false)
            }
            return
        }
        platformActivationBlockMessage(type)?.let {
            uiState.toast = it
            return
        }
        // The acknowledgment and analysis checks run in a coroutine, with the database query on
        // the IO dispatcher, so the toggle changes only after both results arrive.
        scope.launch {
            val acknowledged = hasPlatformWarmupBeenAcknowledged(prefs, activePlaylistId, type)
            val hasActiveAnalyses = withContext(Dispatchers.IO) { catalogDao.hasActivePlatformAnalyses(type.name) }
            // First activation without existing analyses shows the warmup dialog.
            if (!acknowledged && !hasActiveAnalyses) {
                platformState.warmupDialog = PlatformWarmupDialogState(type)
            } else {
                updatePlatformToggle(type, true)
            }
        }
    }

    /**
     * Unlike stop, this keeps the counts, cached rows, scan state and stored analyses.
     */
    fun pausePlatformScan(type: ContentType) {
        updatePlatformToggle(type, false)
    }

    fun stopPlatformScan(type: ContentType) {
        // In-memory data is reset before the database rows are deleted. Types other than VOD and
        // SERIES only get their toggle turned off.
        scope.launch {
            updatePlatformToggle(type, false)
            when (type) {
                ContentType.VOD -> {
                    platformState.vodCounts = emptyMap()
                    platformState.loadedVodKey = null
                    platformState.loadedVodRawRows = emptyList()
                    platformState.loadedVodEntries = emptyList()
                    platformState.vodRowsCache.clear()
                    platformState.vodScanState = PlatformScanUiState()
                }
                ContentType.SERIES -> {
                    platformState.seriesCounts = emptyMap()
                    platformState.loadedSeriesKey = null
                    platformState.loadedSeriesRawRows = emptyList()
                    platformState.loadedSeriesEntries = emptyList()
                    platformState.seriesRowsCache.clear()
                    platformState.seriesScanState = PlatformScanUiState()
                }
                else -> return@launch
            }
            withContext(Dispatchers.IO) {
                catalogDao.deletePlatformAnalyses(type.name)
            }
            // With the analyses deleted and the acknowledgment cleared, the next activation of
            // this type opens the warmup dialog again.
            setPlatformWarmupAcknowledged(prefs, activePlaylistId, type, false)
        }
    }

}
