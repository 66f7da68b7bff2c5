package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Demande le focus sur le premier épisode listé après un court délai.
 *
 * Un éventuel échec de [androidx.compose.ui.focus.FocusRequester.requestFocus] est ignoré via [runCatching].
 */
internal suspend fun requestFirstEpisodeFocus(keyFocusRequesters: List<FocusRequester>) {
    // Waits 80 ms before asking for focus, and the wait ends early if the coroutine is cancelled.
    delay(80L)
    // An empty list leaves focus unchanged, and only the first requester is ever asked.
    runCatching { keyFocusRequesters.firstOrNull()?.requestFocus() }
}
