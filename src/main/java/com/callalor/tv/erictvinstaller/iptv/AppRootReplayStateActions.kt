/*
 * Resets all replay page state and empties the replay playback queue through the three callbacks.
 * The queue index goes to -1 and the channel id to null, so live playback starts with no replay
 * context.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun appRootClearTvReplayStateForLivePlayback(
    playbackState: AppRootPlaybackUiState,
    onReplayPlaybackQueueChange: (List<XtreamCatchupProgram>) -> Unit,
    onReplayPlaybackQueueChannelIdChange: (Int?) -> Unit,
    onReplayPlaybackQueueIndexChange: (Int) -> Unit
) {
    playbackState.tvReplayLoading = false
    playbackState.tvReplayError = null
    playbackState.replayMinimized = false
    playbackState.replayMiniExplicitlyRequested = false
    playbackState.tvReplayChannel = null
    playbackState.tvReplayDayGroups = emptyList()
    playbackState.tvReplayProgressByKey = emptyMap()
    onReplayPlaybackQueueChange(emptyList())
    onReplayPlaybackQueueChannelIdChange(null)
    onReplayPlaybackQueueIndexChange(-1)
}
