/*
 * Asks the list to take focus twice, once after 80 ms and again 120 ms later, ignoring any
 * exception either request throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestListFocusAfterDelays(listFocusRequester: FocusRequester) {
    delay(80)
    runCatching { listFocusRequester.requestFocus() }
    delay(120)
    runCatching { listFocusRequester.requestFocus() }
}
