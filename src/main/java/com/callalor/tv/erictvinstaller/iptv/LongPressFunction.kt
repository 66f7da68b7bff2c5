/*
 * Waits longPressMs, then fires onLongPress if OK is still held and no long press has fired yet.
 * It also sets both flags so that FocusKeyHandler's key-up skips the click. A release before the
 * delay ends cancels this coroutine, so nothing fires.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class LongPressFunction(
    private val longPressMs: Long,
    private val onLongPress: () -> Unit,
    private val okDownAt: MutableState<Long?>,
    private val longPressTriggered: MutableState<Boolean>,
    private val suppressClickAfterLongPress: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        delay(longPressMs)
        if (okDownAt.value != null && !longPressTriggered.value) {
            longPressTriggered.value = true
            suppressClickAfterLongPress.value = true
            onLongPress()
        }
    }
}
