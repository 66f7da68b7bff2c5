/*
 * Reorders the streams of the selected radio category with id -21 so the most recently played come
 * first, then moves radio focus back to the previously highlighted stream. It returns early unless
 * the category and every stream are radio, there are at least two streams, recents exist, and
 * playback is either absent or a minimized timeshift or replay item.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal fun appRootRadioSectionRank(categories: List<XtreamCategory>, selectedCatIndex: Int, streams: List<XtreamStream>, playing: PlayingItem?, playbackState: AppRootPlaybackUiState, prefs: SharedPreferences, activeUserProfileId: String, activePlaylistId: String, radioNowPlaying: RadioNowPlaying?, setStreams: (List<XtreamStream>) -> Unit) {
    val category: XtreamCategory = categories.getOrNull(selectedCatIndex) ?: return
    // Only the radio category with id -21 is reordered by recent plays.
    if (category.type != ContentType.RADIO) {
        return
    }
    if (category.id != -21) {
        return
    }
    if (streams.size < 2) {
        return
    }
    if (streams.any { radioStream -> radioStream.type != ContentType.RADIO }) {
        return
    }
    // Reordering goes ahead only when nothing plays or a timeshift or replay item is minimized;
    // any other playback keeps the current order.
    val notFullscreen: Boolean = (playing?.contentType == "TIMESHIFT" && playbackState.timeshiftMinimized) || (playing?.contentType == "REPLAY" && playbackState.replayMinimized)
    if (playing != null && !notFullscreen) {
        return
    }
    val rawRecentIds: List<Int> = RecentlyPlayedStore.getIds(prefs = prefs, profileId = activeUserProfileId, type = ContentType.RADIO, playlistId = activePlaylistId)
    if (rawRecentIds.isEmpty()) {
        return
    }
    val rankByStreamId: MutableMap<Int, Int> = HashMap((rawRecentIds.size * 2))
    // A duplicate id keeps its first, lowest rank; for example ids [7, 3, 7] give 7→0 and 3→1.
    rawRecentIds.forEachIndexed { rank, streamId ->
        if (!rankByStreamId.containsKey(key = streamId)) {
            rankByStreamId.set(key = streamId, value = rank)
        }
    }
    // sortedBy is stable, so streams that were never played keep their original relative order
    // behind all ranked ones.
    val rankedStreams: List<XtreamStream> = streams.sortedBy { xtreamStream ->
        rankByStreamId[xtreamStream.id] ?: Int.MAX_VALUE
    }
    // An unchanged order ends the call without touching the streams or the focus state.
    if (rankedStreams == streams) {
        return
    }
    // The focus target is the hovered stream first, then the now-playing stream, then the last
    // played radio stream.
    val radioPreviousHighlightedStreamId: Int? = playbackState.hoveredRadioStreamId ?: (radioNowPlaying?.streamId ?: playbackState.lastRadioStreamId)
    setStreams(rankedStreams)
    val restoredFocusIndex: Int = radioPreviousHighlightedStreamId?.let { highlightedStreamId ->
        rankedStreams.indexOfFirst { it.id == highlightedStreamId }
    } ?: -1
    if (restoredFocusIndex >= 0) {
        playbackState.radioFocusIndex = restoredFocusIndex
        // The token changes on each successful restore, so a repeated index value still counts as
        // a new restore.
        playbackState.radioFocusRestoreToken = (playbackState.radioFocusRestoreToken + 1)
    }
    return
}
