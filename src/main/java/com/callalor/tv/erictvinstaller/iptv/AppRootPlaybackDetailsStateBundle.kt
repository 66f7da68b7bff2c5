/*
 * Bundles the Compose state holders used by the app root for playback and detail screens into one
 * object. The groups cover the editor, the playing item and the replay queue, stream ids waiting
 * to be opened, and VOD and series details with their loading and error flags. They also cover
 * focus-restore keys and counters for returning to grids and home, back stacks of similar titles,
 * and the TMDB person dialog, plus a second set of fields holding the screen to return to after a
 * person search.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Holds only references: each property is the same state object given to the constructor, so a
 * write through the bundle is seen by anything reading that holder, and the bundle adds no
 * defaults, checks or reset logic. Related values such as details, loading flag and error are
 * separate holders, so code that changes one must update the others itself to keep them
 * consistent. The counters are MutableIntState, which stores a primitive Int without boxing, and
 * the two back stacks are SnapshotStateList, whose add and remove calls notify observers.
 */
internal class AppRootPlaybackDetailsStateBundle(
    val editorState: MutableState<EditorState?>,
    val playingState: MutableState<PlayingItem?>,
    val playbackState: AppRootPlaybackUiState,
    val trailerPlaybackExitNonceState: MutableState<Int>,
    val activePlaybackMemoryProfileState: MutableState<PlaybackMemoryProfile?>,
    val replayPlaybackQueueState: MutableState<List<XtreamCatchupProgram>>,
    val replayPlaybackQueueChannelIdState: MutableState<Int?>,
    val replayPlaybackQueueIndexState: MutableState<Int>,
    val replayOpenBlockedUntilMsState: MutableState<Long>,
    val pendingLiveStreamIdState: MutableState<Int?>,
    val pendingReplayStreamIdState: MutableState<Int?>,
    val pendingStartPageLiveStreamIdState: MutableState<Int?>,
    val pendingStartPageRadioStreamIdState: MutableState<Int?>,
    val seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    val seriesDetailsLoadingState: MutableState<Boolean>,
    val seriesDetailsErrorState: MutableState<String?>,
    val vodDetailsEntryState: MutableState<PosterEntry?>,
    val vodRestoreFocusEntryIdState: MutableState<Int?>,
    val vodRestoreFocusNonceState: MutableIntState,
    val vodGridRestoreContextState: MutableState<PosterGridRestoreContext?>,
    val homeRestoreFocusKeyState: MutableState<String?>,
    val homeRestoreFocusTriggerState: MutableIntState,
    val liveFullscreenReturnHomeOnExitState: MutableState<Boolean>,
    val seriesDetailsSeriesIdState: MutableState<Int?>,
    val seriesDetailsPosterUrlState: MutableState<String?>,
    val seriesDetailsEntryState: MutableState<PosterEntry?>,
    val seriesRestoreFocusEntryIdState: MutableState<Int?>,
    val seriesRestoreFocusNonceState: MutableIntState,
    val seriesGridRestoreContextState: MutableState<PosterGridRestoreContext?>,
    val similarVodBackStack: SnapshotStateList<PosterEntry>,
    val similarSeriesBackStack: SnapshotStateList<SimilarSeriesBackEntry>,
    val similarSeriesNavigationNonceState: MutableIntState,
    val tmdbPersonDialogTargetState: MutableState<TmdbClient.TmdbCastMember?>,
    val tmdbPersonDialogDataState: MutableState<TmdbClient.TmdbPersonDetails?>,
    val tmdbPersonDialogLoadingState: MutableState<Boolean>,
    val tmdbPersonDialogErrorState: MutableState<String?>,
    val tmdbPersonDialogFocusBioState: MutableState<Boolean>,
    val tmdbPersonDialogFocusCreditKeyState: MutableState<String?>,
    val tmdbPersonSearchReturnTargetState: MutableState<TmdbClient.TmdbCastMember?>,
    val tmdbPersonSearchReturnDataState: MutableState<TmdbClient.TmdbPersonDetails?>,
    val tmdbPersonSearchReturnErrorState: MutableState<String?>,
    val tmdbPersonSearchReturnFocusCreditKeyState: MutableState<String?>,
    val tmdbPersonSearchReturnVodEntryState: MutableState<PosterEntry?>,
    val tmdbPersonSearchReturnSeriesDetailsState: MutableState<XtreamSeriesDetails?>,
    val tmdbPersonSearchReturnSeriesLoadingState: MutableState<Boolean>,
    val tmdbPersonSearchReturnSeriesErrorState: MutableState<String?>,
    val tmdbPersonSearchReturnSeriesIdState: MutableState<Int?>,
    val tmdbPersonSearchReturnSeriesPosterUrlState: MutableState<String?>,
    val tmdbPersonSearchReturnSeriesEntryState: MutableState<PosterEntry?>
)
