/*
 * Opens a group by handing the whole openGroupLoadStreams call, with all arguments unchanged, to
 * userActionPriority.withUserAction as its block.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

suspend fun openGroupWithUserAction(
    userActionPriority: UserActionPriority,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    targetGroup: SidebarDisplayGroup,
    loadStreamsFor: suspend (ContentType, Int?, MediaPosterSortMode) -> Unit,
    realIdx: Int?,
    selectedCatIndex: MutableState<Int?>,
) {
    // Sort lookup, stream loading and selection update all run inside this single block.
    userActionPriority.withUserAction {
        openGroupLoadStreams(
            prefs = prefs,
            activeUserProfileId = activeUserProfileId,
            activePlaylistId = activePlaylistId,
            targetGroup = targetGroup,
            loadStreamsFor = loadStreamsFor,
            realIdx = realIdx,
            selectedCatIndex = selectedCatIndex,
        )
    }
}
