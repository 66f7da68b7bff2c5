/*
 * Re-enables stream clicks 120 ms after a long press, clearing the suppression flag.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetSuppressClickAfterDelay(
    streamSuppressClickAfterLongPress: MutableState<Boolean>
) {
    delay(120)
    streamSuppressClickAfterLongPress.value = false
}
