/*
 * Reorders the streams of the selected live category with id -11 so that recently played channels
 * come first, in the order recorded by RecentlyPlayedStore. Then it moves the live focus to a
 * preferred channel. It runs only when that list has at least two streams and all of them are
 * live. It also runs only when nothing is playing, or when a minimized timeshift or replay is the
 * item playing. The sorted list goes to streams and to the playback-state caches, and the restore
 * token is incremented whenever a focus index is set.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.HashMap

internal suspend fun restoreTvLiveFocus(
    playbackState: AppRootPlaybackUiState,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    categories: MutableState<List<XtreamCategory>>,
    selectedCatIndex: MutableState<Int>,
    streams: MutableState<List<XtreamStream>>,
    playing: MutableState<PlayingItem?>,
    livePreview: MutableState<LivePreviewState?>,
) {
    val selectedCat = categories.value.getOrNull(selectedCatIndex.value) ?: return
    // Only the category with id -11 is reordered; every other category keeps its order.
    if (selectedCat.type != ContentType.LIVE || selectedCat.id != -11) return
    if (streams.value.size < 2) return
    val hasNonLive = streams.value.any { it.type != ContentType.LIVE }
    if (hasNonLive) return

    val isReplayVisible = playing.value?.contentType == "TIMESHIFT" && playbackState.timeshiftMinimized
    val isReplayVisibleLive = playing.value?.contentType == "REPLAY" && playbackState.replayMinimized
    // Something playing full-size blocks the reorder, but a minimized timeshift or replay lets it
    // through.
    if (playing.value != null && !(isReplayVisible || isReplayVisibleLive)) return

    val recentIds = RecentlyPlayedStore.getIds(
        prefs,
        activeUserProfileId,
        ContentType.LIVE,
        activePlaylistId
    )
    if (recentIds.isEmpty()) return

    // The map is sized to twice the recent-id count up front.
    val rankById = HashMap<Int, Int>(recentIds.size * 2)
    // Only the first position of an id is kept, so a duplicate later in the recent list cannot
    // lower its rank.
    recentIds.forEachIndexed { idx, id ->
        if (!rankById.containsKey(id)) rankById[id] = idx
    }

    // sortedBy is stable, so unranked streams keep their relative order after every ranked one.
    // For example, recent ids [9, 5] and stream ids [5, 7, 9] give [9, 5, 7].
    val sorted = streams.value.sortedBy { rankById[it.id] ?: Int.MAX_VALUE }
    // When the order is already right, nothing is written and the focus is not touched.
    if (sorted == streams.value) return

    // The focus prefers the minimized replay's content id, then the focused stream, then the
    // preview stream, then the last played live stream.
    val preferredId = (if (isReplayVisible || isReplayVisibleLive) playing.value?.contentId else null)
        ?: playbackState.focusedLiveStreamId
        ?: livePreview.value?.streamId
        ?: playbackState.lastLiveStreamId

    streams.value = sorted
    playbackState.lastTvStreamsCache = sorted
    // A negative category index is cached as 0.
    playbackState.lastTvSelectedIndexCache = selectedCatIndex.value.coerceAtLeast(0)

    val restoredIndex = preferredId?.let { id ->
        sorted.indexOfFirst { it.id == id }.takeIf { it >= 0 }
    } ?: -1
    if (restoredIndex >= 0) {
        playbackState.tvLiveFocusIndex = restoredIndex
        playbackState.tvLiveFocusRestoreToken += 1
    }
}
