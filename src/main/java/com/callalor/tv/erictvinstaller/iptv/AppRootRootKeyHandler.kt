/*
 * Decides what a root key press does by asking four handlers in a fixed order: timeshift, live
 * fullscreen, player live zap, then pane navigation. It returns true as soon as one handler
 * consumes the event, and false lets the key continue to the focused content. Navigation and
 * playback values are read once at the start, and the handlers change shared state only through
 * the callbacks passed to them.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent

/**
 * Gestionnaire de touches de la racine (onPreviewKeyEvent de la mise en page de AppRoot) : le
 * timeshift d'abord, puis le direct plein écran, puis la navigation des panneaux ; le premier qui
 * consomme la touche l'arrête.
 */
internal fun handleAppRootKeyEvent(state: AppRootRenderLayerHostState, event: KeyEvent): Boolean {
    val playback = state.playbackDetailsState.playbackState
    val navigation = state.navigationState
    val section = navigation.sectionState.value
    val paneDepth = navigation.paneDepthState.value
    // Null when nothing is playing. It is passed to both player handlers.
    val playingContentType = state.playbackDetailsState.playingState.value?.contentType
    // Asked first, so timeshift can take keys that live fullscreen or navigation would otherwise
    // handle. Keys the timeshift overlay hands to its parent are queued as commands with an
    // increasing sequence number, so two identical keys stay distinct. The command list is
    // replaced by a new list rather than changed in place, so the state sees a new value.
    if (handleRootTimeshiftInput(
            event = event,
            playingContentType = playingContentType,
            timeshiftMinimized = playback.timeshiftMinimized,
            paneDepth = paneDepth,
            section = section,
            scope = state.scope,
            groupFocusRequester = state.baseState.groupFocusRequester,
            menuFocusRequester = state.baseState.menuFocusRequester,
            timeshiftPlayerOverlayBlocksParentKeys = playback.timeshiftPlayerOverlayBlocksParentKeys,
            onSetPaneDepth = { navigation.paneDepthState.value = it },
            onGoTv = { state.go(Section.TV, false) },
            onOpenReplayFromMiniTimeshift = { state.searchReturnActions.openReplayFromMiniTimeshift() },
            onRestoreTimeshiftMiniToFullscreen = { state.searchReturnActions.restoreTimeshiftMiniToFullscreen("root_back") },
            onRouteTimeshiftParentKey = { key, type, nativeKeyCode ->
                playback.timeshiftParentKeySequence += 1
                playback.timeshiftParentKeyCommands = playback.timeshiftParentKeyCommands +
                    TimeshiftPlayerKeyCommand(playback.timeshiftParentKeySequence, key, type, nativeKeyCode)
            },
        )
    ) return true
    // OK only bumps a request token, so each press counts even with the same value pending. The
    // media key-up callback is a no-op here.
    if (handleRootTvLiveFullscreenInput(
            event = event,
            section = section,
            tvReplayActive = playback.tvReplayChannel != null,
            livePreviewActive = state.runtimeState.livePreviewState.value != null,
            sharedLiveFullscreenActive = state.sharedLiveFullscreenActive,
            playingContentType = playingContentType,
            liveFullscreenControlsVisible = playback.liveFullscreenControlsVisible,
            liveFullscreenPreviousZapLockUntilMs = playback.liveFullscreenPreviousZapLockUntilMs,
            onLiveFullscreenOk = { playback.livePlayerControlsRequestToken += 1 },
            onSetLiveFullscreenPreviousZapLockUntilMs = { playback.liveFullscreenPreviousZapLockUntilMs = it },
            onZapFullscreenToPreviousLiveFromHistory = { state.zapFullscreenToPreviousLiveFromHistory("root_right") },
            onConsumeLiveFullscreenZapRepeatSignal = state.liveZapActions::consumeLiveFullscreenZapRepeatSignal,
            onZapByOffset = state.liveZapActions::zapByOffset,
            onSharedLiveMediaKeyUp = {},
        )
    ) return true
    // The player live zap gets the whole state instead of picked values.
    if (handleRootPlayerLiveZapInput(state, event)) return true
    // Navigation is the last resort, and its answer is returned as is.
    return handleRootNavigationInput(
        event = event,
        dpadEnabled = state.dpadEnabled,
        section = section,
        paneDepth = paneDepth,
        threePaneSection = state.threePaneSection,
        onStepLeft = state.paneNavigationActions::stepLeft,
    )
}
