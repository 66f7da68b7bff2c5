/*
 * Brings the interface back from the global search to the section it was opened from, and handles
 * the exits from the minimized timeshift and replay players. Every piece of state is held in
 * Compose MutableState holders passed in by the caller, so each read or write goes straight to the
 * shared screen state. When a TMDB person sheet was saved before the search, returnFromSearch
 * copies the saved VOD or series detail back into the live detail fields and reopens the person
 * dialog if needed. openReplayFromMiniTimeshift releases the live surface and then opens the
 * replay page in a coroutine, guarded by a generation counter.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Retour de la recherche vers la section d'origine, fiche personne TMDB comprise, et sorties des mini-lecteurs. */
internal class AppRootSearchReturnActions(
    private val uiState: AppRootUiState,
    private val playbackState: AppRootPlaybackUiState,
    private val scope: CoroutineScope,
    private val paneDepthBeforeSearchState: MutableState<Int>,
    private val sectionBeforeSearchState: MutableState<Section?>,
    private val goCallback: (Section) -> Unit,
    private val paneDepthState: MutableState<Int>,
    private val streamsState: MutableState<List<XtreamStream>>,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val playingState: MutableState<PlayingItem?>,
    private val vodDetailsEntryState: MutableState<PosterEntry?>,
    private val seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    private val seriesDetailsLoadingState: MutableState<Boolean>,
    private val seriesDetailsErrorState: MutableState<String?>,
    private val seriesDetailsSeriesIdState: MutableState<Int?>,
    private val seriesDetailsPosterUrlState: MutableState<String?>,
    private val seriesDetailsEntryState: MutableState<PosterEntry?>,
    private val tmdbPersonSearchReturnTargetState: MutableState<TmdbClient.TmdbCastMember?>,
    private val tmdbPersonSearchReturnDataState: MutableState<TmdbClient.TmdbPersonDetails?>,
    private val tmdbPersonSearchReturnErrorState: MutableState<String?>,
    private val tmdbPersonSearchReturnFocusCreditKeyState: MutableState<String?>,
    private val tmdbPersonSearchReturnVodEntryState: MutableState<PosterEntry?>,
    private val tmdbPersonSearchReturnSeriesDetailsState: MutableState<XtreamSeriesDetails?>,
    private val tmdbPersonSearchReturnSeriesLoadingState: MutableState<Boolean>,
    private val tmdbPersonSearchReturnSeriesErrorState: MutableState<String?>,
    private val tmdbPersonSearchReturnSeriesIdState: MutableState<Int?>,
    private val tmdbPersonSearchReturnSeriesPosterUrlState: MutableState<String?>,
    private val tmdbPersonSearchReturnSeriesEntryState: MutableState<PosterEntry?>,
    private val tmdbPersonDialogTargetState: MutableState<TmdbClient.TmdbCastMember?>,
    private val tmdbPersonDialogDataState: MutableState<TmdbClient.TmdbPersonDetails?>,
    private val tmdbPersonDialogErrorState: MutableState<String?>,
    private val tmdbPersonDialogLoadingState: MutableState<Boolean>,
    private val tmdbPersonDialogFocusCreditKeyState: MutableState<String?>,
    private val tmdbPersonDialogFocusBioState: MutableState<Boolean>,
    private val tmdbPersonReturnDetailOnlyKey: String,
    private val clearTvReplayStateForLivePlaybackCallback: () -> Unit,
    private val openTvReplayPageCallback: (XtreamStream) -> Unit
) {
    // Reads the holder on every access, so callers always see the current list rather than a copy
    // taken at construction.
    private val streams: List<XtreamStream>
        get() = streamsState.value

    private val livePreview: LivePreviewState?
        get() = livePreviewState.value

    // The setter writes through to the shared holder, so assigning null here stops playback for
    // every observer of playingState.
    private var playing: PlayingItem?
        get() = playingState.value
        set(value) {
            playingState.value = value
        }

    // Decides from the saved snapshot whether the old result window is restored or the search
    // starts empty, then leaves the search and restores any saved person sheet.
    fun returnFromSearch() {
        // A nested person exists when a VOD entry or series detail was opened from the person
        // sheet before the search began.
        val hasNestedPerson = tmdbPersonSearchReturnVodEntryState.value != null ||
            tmdbPersonSearchReturnSeriesDetailsState.value != null
        // A null snapshot means there is nothing to restore, and the else branch below resets the
        // search to an empty state.
        val snapshot = uiState.searchNestedReturn.consume(hasNestedPerson)
        // AI mode and its answer are cleared in both branches, so a restored snapshot never
        // reopens in AI mode.
        uiState.globalSearchAiMode = false
        uiState.globalSearchAiResponse = null

        if (snapshot != null) {
            // Retour explicite : on restaure la fenêtre de résultats mémorisée
            // (query, résultats et focus).
            uiState.globalSearchPersonHint = snapshot.personHint
            uiState.globalSearchResults = snapshot.results
            uiState.globalSearchProgramResults = snapshot.programResults
            uiState.globalSearchConfidencePercent = snapshot.confidencePercent
            uiState.globalSearchRestoreFocusType = snapshot.focusType
            uiState.globalSearchRestoreFocusIndex = snapshot.focusIndex
            uiState.globalSearchQuery = snapshot.query
        } else {
            // Aucun instantané mémorisé : nouvelle recherche.
            uiState.globalSearchPersonHint = null
            uiState.globalSearchResults = emptyList()
            uiState.globalSearchProgramResults = emptyList()
            uiState.globalSearchConfidencePercent = null
            uiState.globalSearchQuery = ""
            uiState.globalSearchRestoreFocusType = null
            uiState.globalSearchRestoreFocusIndex = 0
        }

        // Receives whether a nested person exists and whether a snapshot was restored, so it can
        // choose which section and pane depth to return to.
        leaveSearchToOrigin(
            sectionBeforeSearchState,
            paneDepthBeforeSearchState,
            paneDepthState,
            hasNestedPerson,
            snapshot != null,
            goCallback
        )

        // A non-null target means a person sheet was open before the search. Its saved detail
        // fields are copied back into the live ones even when they are null, which also clears any
        // detail opened during the search.
        val personTarget = tmdbPersonSearchReturnTargetState.value
        if (personTarget != null) {
            vodDetailsEntryState.value = tmdbPersonSearchReturnVodEntryState.value
            seriesDetailsState.value = tmdbPersonSearchReturnSeriesDetailsState.value
            seriesDetailsLoadingState.value = tmdbPersonSearchReturnSeriesLoadingState.value
            seriesDetailsErrorState.value = tmdbPersonSearchReturnSeriesErrorState.value
            seriesDetailsSeriesIdState.value = tmdbPersonSearchReturnSeriesIdState.value
            seriesDetailsPosterUrlState.value = tmdbPersonSearchReturnSeriesPosterUrlState.value
            seriesDetailsEntryState.value = tmdbPersonSearchReturnSeriesEntryState.value
            // The saved focus key doubles as a flag. When it equals tmdbPersonReturnDetailOnlyKey,
            // only the VOD or series detail comes back and the person dialog stays closed.
            val reopenCredits = tmdbPersonSearchReturnFocusCreditKeyState.value != tmdbPersonReturnDetailOnlyKey
            if (reopenCredits) {
                tmdbPersonDialogTargetState.value = personTarget
                tmdbPersonDialogDataState.value = tmdbPersonSearchReturnDataState.value
                tmdbPersonDialogErrorState.value = tmdbPersonSearchReturnErrorState.value
                // Loading is forced to false because the data and error come from the saved copy
                // and no request is made.
                tmdbPersonDialogLoadingState.value = false
                tmdbPersonDialogFocusCreditKeyState.value = tmdbPersonSearchReturnFocusCreditKeyState.value
                // With no saved credit key, the focus goes to the biography instead of a credit.
                tmdbPersonDialogFocusBioState.value = tmdbPersonSearchReturnFocusCreditKeyState.value == null
            } else {
                tmdbPersonDialogTargetState.value = null
                tmdbPersonDialogDataState.value = null
                tmdbPersonDialogErrorState.value = null
                tmdbPersonDialogLoadingState.value = false
                tmdbPersonDialogFocusCreditKeyState.value = null
                tmdbPersonDialogFocusBioState.value = false
            }
            // Clearing the saved copy prevents a later return from restoring the same person a
            // second time.
            clearTmdbPersonSearchReturn()
        }
    }

    // Tries the focused id first, then the preview's stream, then the last live id, and takes only
    // a LIVE stream with that id. If none matches, it falls back to the index position.
    fun focusedLiveStreamForTvList(): XtreamStream? {
        val focusedId = playbackState.focusedLiveStreamId ?: livePreview?.streamId ?: playbackState.lastLiveStreamId
        return focusedId?.let { id -> streams.firstOrNull { it.id == id && it.type == ContentType.LIVE } }
            ?: streams.getOrNull(playbackState.tvLiveFocusIndex.coerceIn(0, streams.lastIndex.coerceAtLeast(0)))
                ?.takeIf { it.type == ContentType.LIVE }
    }

    // Acts only when TIMESHIFT content is playing minimized and the restore-block time has passed.
    // Otherwise it returns without changing anything.
    fun restoreTimeshiftMiniToFullscreen(reason: String) {
        if (playing?.contentType != "TIMESHIFT" || !playbackState.timeshiftMinimized) return
        if (System.currentTimeMillis() < playbackState.timeshiftMiniRestoreBlockedUntilMs) {
            return
        }
        playbackState.timeshiftMinimized = false
        playbackState.timeshiftMiniExplicitlyRequested = false
    }

    // Works like the timeshift restore, but for REPLAY content and its own flags and block time.
    fun restoreReplayMiniToFullscreen(reason: String) {
        if (playing?.contentType != "REPLAY" || !playbackState.replayMinimized) return
        if (System.currentTimeMillis() < playbackState.replayMiniRestoreBlockedUntilMs) {
            return
        }
        playbackState.replayMinimized = false
        playbackState.replayMiniExplicitlyRequested = false
    }

    /**
     * From the mini timeshift player, move straight to the TV replay screen.
     */
    fun openReplayFromMiniTimeshift() {
        val stream = focusedLiveStreamForTvList()
        // Without a live stream there is no channel to replay, so a toast is shown and nothing
        // else is changed.
        if (stream == null) {
            uiState.toast = "Chaîne introuvable"
            return
        }
        clearTvReplayStateForLivePlaybackCallback()
        playbackState.replayReturnLiveSurfaceReleaseInProgress = false
        playbackState.tvExternalSurfaceReleaseInProgress = true
        // The incremented generation is captured below. A later transition bumps it again and
        // makes this one's pending steps stale.
        playbackState.tvSurfaceTransitionGeneration += 1
        val transitionGeneration = playbackState.tvSurfaceTransitionGeneration
        // Playback stops and the live preview is cleared before the replay opens, which lets the
        // external surface be released.
        playing = null
        playbackState.timeshiftMinimized = false
        playbackState.timeshiftMiniExplicitlyRequested = false
        playbackState.livePreviewHiddenByFullscreen = true
        playbackState.focusedLiveStreamId = stream.id
        playbackState.lastLiveStreamId = stream.id
        livePreviewState.value = null
        // Ouvre le replay après un court délai, sauf si une autre transition de surface a commencé entre-temps.
        scope.launch {
            try {
                // The 180 ms wait gives the surface release time to begin before the replay page
                // opens.
                delay(180L)
                // The callback runs only if no other surface transition started during the delay.
                if (transitionGeneration == playbackState.tvSurfaceTransitionGeneration) {
                    playbackState.tvExternalSurfaceReleaseInProgress = false
                    openTvReplayPageCallback(stream)
                }
            } finally {
                // The finally block also clears the release flag on cancellation, but only for
                // this generation, so the flag of a newer transition is left untouched.
                if (transitionGeneration == playbackState.tvSurfaceTransitionGeneration) {
                    playbackState.tvExternalSurfaceReleaseInProgress = false
                }
            }
        }
    }

    // Resets every saved person and detail field to null, and the loading flag to false, so the
    // next search starts with nothing to restore.
    private fun clearTmdbPersonSearchReturn() {
        tmdbPersonSearchReturnTargetState.value = null
        tmdbPersonSearchReturnDataState.value = null
        tmdbPersonSearchReturnErrorState.value = null
        tmdbPersonSearchReturnFocusCreditKeyState.value = null
        tmdbPersonSearchReturnVodEntryState.value = null
        tmdbPersonSearchReturnSeriesDetailsState.value = null
        tmdbPersonSearchReturnSeriesLoadingState.value = false
        tmdbPersonSearchReturnSeriesErrorState.value = null
        tmdbPersonSearchReturnSeriesIdState.value = null
        tmdbPersonSearchReturnSeriesPosterUrlState.value = null
        tmdbPersonSearchReturnSeriesEntryState.value = null
    }

}
