/*
 * Fires a stream long press if OK is still held after 750 ms. It also flags the click on release
 * for suppression.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun longPressAfterDelay(
    onStreamLongPress: ((XtreamStream) -> Unit)?,
    stream: XtreamStream,
    streamOkDownAt: MutableState<Long?>,
    streamLongPressTriggered: MutableState<Boolean>,
    streamSuppressClickAfterLongPress: MutableState<Boolean>
) {
    delay(750)
    // A non-null down time means OK is still pressed. The triggered flag stops a second firing for
    // the same press.
    if (streamOkDownAt.value != null && !streamLongPressTriggered.value) {
        streamLongPressTriggered.value = true
        streamSuppressClickAfterLongPress.value = true
        onStreamLongPress?.invoke(stream)
    }
}
