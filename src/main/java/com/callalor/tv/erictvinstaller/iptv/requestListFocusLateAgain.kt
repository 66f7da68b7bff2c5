/*
 * Waits 120 ms, requests list focus, then retries 180 ms later; runCatching swallows failures from
 * both requests.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

private suspend fun requestListFocusLateAgain(listFocusRequester: FocusRequester) {
    delay(120L)
    runCatching { listFocusRequester.requestFocus() }
    delay(180L)
    runCatching { listFocusRequester.requestFocus() }
}
