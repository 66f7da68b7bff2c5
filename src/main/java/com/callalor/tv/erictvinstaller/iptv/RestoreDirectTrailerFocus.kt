/*
 * Moves focus to the first item after a short delay, but only when the nonce is positive and the
 * key matches the direct-trailer key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun restoreDirectTrailerFocus(
    restoreFocusNonce: Int,
    restoreFocusKey: String?,
    firstItemFocusRequester: FocusRequester
) {
    if (restoreFocusNonce <= 0 || restoreFocusKey != "__movie_direct_trailer__") return
    delay(80L)
    runCatching { firstItemFocusRequester.requestFocus() }
}
