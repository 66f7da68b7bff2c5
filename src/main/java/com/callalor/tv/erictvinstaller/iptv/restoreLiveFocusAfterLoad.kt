/*
 * Loads the live streams for a category and then points tvLiveFocusIndex at the previewed stream,
 * or else at the last played live stream, in the new list.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun restoreLiveFocusAfterLoad(
    loadStreamsFor: suspend (ContentType, Int) -> Unit,
    idx: Int,
    playbackState: AppRootPlaybackUiState,
    livePreview: MutableState<LivePreviewState?>,
    streams: MutableState<List<XtreamStream>>
) {
    loadStreamsFor(ContentType.LIVE, idx)
    val restoreId = livePreview.value?.streamId ?: playbackState.lastLiveStreamId
    // The id is matched in the freshly loaded list. For example, ids [5, 9, 12] with restoreId 9
    // give 1, while id 7 gives -1 and leaves the focus unchanged.
    val restoreIndex = restoreId?.let { rid ->
        streams.value.indexOfFirst { it.id == rid }.takeIf { it >= 0 }
    } ?: -1
    if (restoreIndex >= 0) playbackState.tvLiveFocusIndex = restoreIndex
}
