/*
 * Packs the values that the app root's home screen needs into one composable function object,
 * which hands them to AppRootHomeContentHost each time it is invoked. The plain fields are fixed
 * when the object is built. The MutableState fields are passed through as holders, so the host can
 * both read and write them. A new instance is needed whenever one of the plain values changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The plain parameters, such as favTvTick, favRadioTick, playing and activePlaylistId, are
 * captured once and never change afterwards. playing is a snapshot of the item taken at
 * construction and stays separate from playingState, which the host can update. hasPlaybackItem is
 * derived from that snapshot, not from playingState.value.
 */
internal class HomeContentHostContent(
    private val activeUserProfileId: String,
    private val serverState: AppRootServerState,
    private val uiState: AppRootUiState,
    private val favTvTick: Int,
    private val favRadioTick: Int,
    private val appLaunchElapsedRealtimeMs: Long,
    private val prefs: SharedPreferences,
    private val uiTuning: UiTuning,
    private val baseState: AppRootBaseStateBundle,
    private val activePlaylistId: String,
    private val state: AppRootRenderLayerHostState,
    private val homeRestoreFocusKeyState: MutableState<String?>,
    private val playbackDetailsState: AppRootPlaybackDetailsStateBundle,
    private val playing: PlayingItem?,
    private val playbackState: AppRootPlaybackUiState,
    private val playingState: MutableState<PlayingItem?>,
    private val paneDepthState: MutableState<Int>,
    private val vodDetailsEntryState: MutableState<PosterEntry?>,
    private val seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    private val seriesDetailsLoadingState: MutableState<Boolean>,
    private val seriesDetailsErrorState: MutableState<String?>,
    private val seriesDetailsSeriesIdState: MutableState<Int?>,
    private val seriesDetailsPosterUrlState: MutableState<String?>,
    private val seriesDetailsEntryState: MutableState<PosterEntry?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // liveDataVersion sums four counters into one Int. For example, recentTick 3 + favTvTick 1
        // + favRadioTick 0 + streamOrderTick 2 gives 6, and a single increment of any one of them
        // gives 7, so the host sees a changed value. homeRestoreFocusKey and
        // homeRestoreFocusTrigger are read from their states here, inside composition, and Compose
        // recomposes this call when either of them changes. The key's state holder is also passed,
        // so the host can set or clear the key.
        AppRootHomeContentHost(
            activeUserProfileId = activeUserProfileId,
            playlistName = serverState.playlistName,
            liveDataVersion = uiState.recentTick + favTvTick + favRadioTick + uiState.streamOrderTick,
            homeEntryNonce = uiState.homeEntryNonce,
            homeTopResetNonce = uiState.homeTopResetNonce,
            appLaunchElapsedRealtimeMs = appLaunchElapsedRealtimeMs,
            prefs = prefs,
            uiTuning = uiTuning,
            homeBgLiveUrlState = baseState.homeBgLiveUrlState,
            homeBgLogoUrlsState = baseState.homeBgLogoUrlsState,
            activePlaylistId = activePlaylistId,
            userSettingsDao = state.userDao,
            catalogDao = state.catalogDao,
            homeRestoreFocusKey = homeRestoreFocusKeyState.value,
            homeRestoreFocusTrigger = playbackDetailsState.homeRestoreFocusTriggerState.value,
            homeRestoreFocusKeyState = homeRestoreFocusKeyState,
            hasPlaybackItem = playing != null,
            suspendNonCriticalPlaybackWork = state.suspendNonCriticalPlaybackWork,
            scope = state.scope,
            uiState = uiState,
            playbackState = playbackState,
            xtreamConnection = state.xtreamConnection,
            posterActions = state.posterActions,
            catalogActions = state.catalogActions,
            liveInfoActions = state.liveInfoActions,
            liveActions = state.liveActions,
            radioPlaybackActions = state.radioPlaybackActions,
            playingState = playingState,
            paneDepthState = paneDepthState,
            vodDetailsEntryState = vodDetailsEntryState,
            seriesDetailsState = seriesDetailsState,
            seriesDetailsLoadingState = seriesDetailsLoadingState,
            seriesDetailsErrorState = seriesDetailsErrorState,
            seriesDetailsSeriesIdState = seriesDetailsSeriesIdState,
            seriesDetailsPosterUrlState = seriesDetailsPosterUrlState,
            seriesDetailsEntryState = seriesDetailsEntryState
        )
    }
}
