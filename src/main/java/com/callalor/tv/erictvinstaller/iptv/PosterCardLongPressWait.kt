package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * One-shot delayed callback fired once a D-pad SELECT down has been held for
 * 450 ms without being released.
 */
internal class PosterCardLongPressWait(
    private val onLongPress: (PosterEntry) -> Unit,
    private val entry: PosterEntry,
    private val okDownAt: MutableState<Long?>,
    private val longPressTriggered: MutableState<Boolean>
) {
    suspend fun await() {
        delay(450L)
        // A release clears okDownAt and cancels this job, so the callback only fires while SELECT
        // is still held. The flag stops a second fire for the same press.
        if (okDownAt.value != null && !longPressTriggered.value) {
            longPressTriggered.value = true
            onLongPress(entry)
        }
    }
}
