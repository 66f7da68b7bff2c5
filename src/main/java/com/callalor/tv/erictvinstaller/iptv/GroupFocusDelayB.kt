/*
 * Waits 70 ms, then requests group focus, discarding any exception the request throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun groupFocusDelayB(groupFocusRequester: FocusRequester) {
    delay(70)
    runCatching { groupFocusRequester.requestFocus() }
}
