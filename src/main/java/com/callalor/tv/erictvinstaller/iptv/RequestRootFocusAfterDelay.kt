/*
 * Asks rootFocus for focus after a 60 ms delay and ignores any exception the request throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestRootFocusAfterDelay(
    focusRequestToken: Int,
    isInMiniMode: Boolean,
    rootFocus: FocusRequester,
) {
    // Nothing happens for a token of zero or below, or in mini mode.
    if (focusRequestToken <= 0 || isInMiniMode) return
    delay(60L)
    runCatching { rootFocus.requestFocus() }
}
