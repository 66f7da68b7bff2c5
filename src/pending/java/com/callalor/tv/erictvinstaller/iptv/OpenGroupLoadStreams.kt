/*
 * Opens a sidebar group as series: reads its poster sort mode, loads streams with it, then selects
 * realIdx.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

suspend fun openGroupLoadStreams(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    targetGroup: SidebarDisplayGroup,
    loadStreamsFor: suspend (ContentType, Int?, MediaPosterSortMode) -> Unit,
    realIdx: Int?,
    selectedCatIndex: MutableState<Int?>,
) {
    // Keyed by profile, playlist, series type and the group's stable key.
    val mode =
        MediaPosterSortStore.loadAndArm(
            prefs,
            activeUserProfileId,
            activePlaylistId,
            ContentType.SERIES,
            targetGroup.sidebarDisplayGroupStableKey(),
        )
    loadStreamsFor(ContentType.SERIES, realIdx, mode)
    // Runs after loading, so a failed load keeps the old selection.
    selectedCatIndex.value = realIdx
}
