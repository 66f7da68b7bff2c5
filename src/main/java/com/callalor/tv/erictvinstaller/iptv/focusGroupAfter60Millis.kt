/*
 * Waits 60 ms, then asks the group requester for focus and discards any exception the request
 * throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusGroupAfter60Millis(groupFocusRequester: FocusRequester) {
    delay(60)
    runCatching { groupFocusRequester.requestFocus() }
}
