/*
 * Opens a live category as a user action. It runs restoreLiveFocusAfterLoad inside
 * userActionPriority.withUserAction, so whatever that wrapper applies covers both the stream load
 * and the focus index update.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun openCategoryWithUserAction(
    userActionPriority: UserActionPriority,
    loadStreamsFor: suspend (ContentType, Int) -> Unit,
    idx: Int,
    playbackState: AppRootPlaybackUiState,
    livePreview: MutableState<LivePreviewState?>,
    streams: MutableState<List<XtreamStream>>
) {
    userActionPriority.withUserAction {
        restoreLiveFocusAfterLoad(
            loadStreamsFor = loadStreamsFor,
            idx = idx,
            playbackState = playbackState,
            livePreview = livePreview,
            streams = streams
        )
    }
}
