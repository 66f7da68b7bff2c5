/*
 * Refocuses the trailer row's first item after an 80 ms pause, but only when the nonce is positive
 * and the key equals the trailer's restore key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun restoreSeriesDirectTrailerFocus(
    restoreFocusNonce: Int,
    restoreFocusKey: String,
    firstItemFocusRequester: FocusRequester
) {
    if (
        restoreFocusNonce > 0 &&
        restoreFocusKey == "__series_direct_trailer__"
    ) {
        delay(80)
        runCatching { firstItemFocusRequester.requestFocus() }
    }
}
