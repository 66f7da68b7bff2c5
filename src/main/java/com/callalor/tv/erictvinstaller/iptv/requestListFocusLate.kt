/*
 * Requests list focus after 120 ms and again 180 ms later; any exception from either request is
 * ignored.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

private suspend fun requestListFocusLate(listFocusRequester: FocusRequester) {
    delay(120L)
    runCatching { listFocusRequester.requestFocus() }
    delay(180L)
    runCatching { listFocusRequester.requestFocus() }
}
