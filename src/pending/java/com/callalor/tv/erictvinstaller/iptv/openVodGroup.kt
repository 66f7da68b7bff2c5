/*
 * Opens a VOD sidebar group inside a user action. It loads the group's stored poster sort mode for
 * the active profile and playlist, then loads streams with that mode.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

suspend fun openVodGroup(
    priority: UserActionPriority,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    targetGroup: SidebarDisplayGroup,
    loadStreamsFor: suspend (ContentType, Int?, MediaPosterSortMode) -> Unit,
    realIdx: Int?,
    selectedCatIndex: MutableState<Int?>,
) {
    priority.withUserAction {
        val targetPosterSortMode =
            MediaPosterSortStore.loadAndArm(
                prefs = prefs,
                profileId = activeUserProfileId,
                playlistId = activePlaylistId,
                type = ContentType.VOD,
                groupKey = sidebarDisplayGroupStableKey(targetGroup),
            )
        loadStreamsFor(ContentType.VOD, realIdx, targetPosterSortMode)
        // The selection changes only after loadStreamsFor has returned.
        selectedCatIndex.value = realIdx
    }
}
