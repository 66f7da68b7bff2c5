/*
 * Waits 60 ms, then requests focus on firstRequester, discarding any exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestFranceFhdFirstFocus(firstRequester: FocusRequester) {
    delay(60)
    runCatching { firstRequester.requestFocus() }
}
