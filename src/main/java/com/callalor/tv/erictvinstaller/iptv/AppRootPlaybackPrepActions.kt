/*
 * Readies the app for a playback launch. It first records the current playback memory profile,
 * then cancels and clears each pending hover, category and poster job, empties the hovered EPG
 * preview and its title, and finally hands off to the memory trim coordinator.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class AppRootPlaybackPrepActions(
    private val context: Context,
    private val hoveredEpgCache: HoveredEpgCache,
    private val epgNowNextCache: EpgNowNextCache,
    private val vodInfoCache: VodInfoCache,
    private val categoryPreviewCache: CategoryPreviewCache,
    private val hoverDebounceJobState: MutableState<Job?>,
    private val categoryDebounceJobState: MutableState<Job?>,
    private val posterDetailJobState: MutableState<Job?>,
    private val posterArtworkJobState: MutableState<Job?>,
    private val posterArtworkPrefetchJobState: MutableState<Job?>,
    private val hoveredEpgState: MutableState<List<EpgProgram>>,
    private val hoveredEpgTitleState: MutableState<String?>,
    private val activePlaybackMemoryProfileState: MutableState<PlaybackMemoryProfile?>
) {
    fun prepareForPlaybackLaunch(origin: String, keepInlineEpgCache: Boolean = false) {
        val profile = PlaybackMemoryProfileCache.get(context)
        activePlaybackMemoryProfileState.value = profile
        // Each job is cancelled before its state is nulled, so a running job is stopped rather
        // than left running with no reference to cancel it later.
        hoverDebounceJobState.value?.cancel()
        hoverDebounceJobState.value = null
        categoryDebounceJobState.value?.cancel()
        categoryDebounceJobState.value = null
        posterDetailJobState.value?.cancel()
        posterDetailJobState.value = null
        posterArtworkJobState.value?.cancel()
        posterArtworkJobState.value = null
        posterArtworkPrefetchJobState.value?.cancel()
        posterArtworkPrefetchJobState.value = null

        hoveredEpgState.value = emptyList()
        hoveredEpgTitleState.value = null
        // Runs after the UI state is cleared, so the trim step sees no hovered preview still held.
        PlaybackSafeMemoryTrimCoordinator.onPlaybackLaunch(context)
    }
}
