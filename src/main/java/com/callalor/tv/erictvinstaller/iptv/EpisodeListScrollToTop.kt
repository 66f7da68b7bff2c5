package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Scrolls the episode list back to its first item while list focus is disabled.
 */
internal suspend fun scrollEpisodeListToTopIfFocusDisabled(
    episodeListState: LazyListState,
    episodeListFocusEnabled: MutableState<Boolean>,
) {
    // Skipped while the list has focus, so the current focused position is left where it is.
    if (!episodeListFocusEnabled.value) {
        episodeListState.scrollToItem(0)
    }
}
