/*
 * Gathers many pieces of runtime state into one value that can be passed around as a single
 * argument. The class holds no logic of its own. Every field is a reference, so writing a
 * MutableState's value through the bundle changes the same state object its creator holds, and
 * Compose code reading that state sees the update. The caches, playback sessions and Activity are
 * shared the same way.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Job

/**
 * Fields cover parental-control dialog steps, pending TV and radio restore positions, EPG hover
 * results, coroutine Job slots and playback state. The two header maps are typed as read-only
 * State, so code holding only the bundle cannot assign them. Each Job? slot holds at most one
 * handle at a time.
 */
internal class AppRootRuntimeStateBundle(
    val parentalTargetDialogState: androidx.compose.runtime.MutableState<ParentalTarget?>,
    val parentalPendingTargetState: androidx.compose.runtime.MutableState<ParentalTarget?>,
    val parentalPinSetupStepState: androidx.compose.runtime.MutableState<Int>,
    val parentalPinCandidateState: androidx.compose.runtime.MutableState<String>,
    val showParentalActivationChoiceState: androidx.compose.runtime.MutableState<Boolean>,
    val pendingRestoreTvCategoryIdState: androidx.compose.runtime.MutableState<String>,
    val pendingRestoreTvStreamIdState: androidx.compose.runtime.MutableState<Int>,
    val pendingRestoreTvFocusIndexState: androidx.compose.runtime.MutableState<Int>,
    val pendingRestoreRadioCategoryIdState: androidx.compose.runtime.MutableState<String>,
    val pendingRestoreRadioStreamIdState: androidx.compose.runtime.MutableState<Int>,
    val pendingRestoreRadioFocusIndexState: androidx.compose.runtime.MutableState<Int>,
    val hoveredEpgState: androidx.compose.runtime.MutableState<List<EpgProgram>>,
    val hoveredEpgTitleState: androidx.compose.runtime.MutableState<String?>,
    val hoverDebounceJobState: androidx.compose.runtime.MutableState<Job?>,
    val categoryDebounceJobState: androidx.compose.runtime.MutableState<Job?>,
    val vodInfoCache: VodInfoCache,
    val catalogArtworkCache: CatalogArtworkCache,
    val posterDetailJobState: androidx.compose.runtime.MutableState<Job?>,
    val posterArtworkJobState: androidx.compose.runtime.MutableState<Job?>,
    val posterArtworkPrefetchJobState: androidx.compose.runtime.MutableState<Job?>,
    val livePreviewState: androidx.compose.runtime.MutableState<LivePreviewState?>,
    val radioNowPlayingState: androidx.compose.runtime.MutableState<RadioNowPlaying?>,
    val activity: android.app.Activity,
    val xtreamApiState: androidx.compose.runtime.MutableState<XtreamApi?>,
    val radioBackgroundImageChoiceState: androidx.compose.runtime.MutableState<String>,
    val radioPlaybackHeadersState: androidx.compose.runtime.State<Map<String, String>?>,
    val radioBackgroundSession: VlcPlaybackSession,
    val livePlaybackHeadersState: androidx.compose.runtime.State<Map<String, String>?>,
    val sharedLiveSessionState: androidx.compose.runtime.MutableState<VlcPlaybackSession?>,
    val sharedLiveStoppedForBackground: androidx.compose.runtime.MutableState<Boolean>,
)
