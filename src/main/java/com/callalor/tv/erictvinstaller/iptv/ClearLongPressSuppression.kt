package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * If cancelled during the delay, the suppression stays set.
 */
private suspend fun clearLongPressSuppression(
    catSuppressClickAfterLongPress: MutableState<Boolean>
) {
    // Ends the click suppression after a long-press once one second has passed.
    delay(1000)
    catSuppressClickAfterLongPress.value = false
}
