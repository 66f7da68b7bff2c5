/*
 * Requests focus on one item after a restore request that names this item's key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun restoreItemFocus(
    restoreFocusNonce: Int,
    restoreFocusKey: String?,
    key: String?,
    itemFocusRequester: FocusRequester
) {
    // Both keys being null counts as a match; a nonce of zero or below always skips.
    if (restoreFocusNonce <= 0 || restoreFocusKey != key) {
        return
    }
    delay(80L)
    // Waits 80 ms first; any exception from requestFocus is swallowed.
    runCatching { itemFocusRequester.requestFocus() }
}
