/*
 * Waits 80 ms, then requests focus on the given requester and discards any thrown exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestRowsFocusAfterDelay(rowsMotorRequester: FocusRequester) {
    delay(80)
    runCatching { rowsMotorRequester.requestFocus() }
}
