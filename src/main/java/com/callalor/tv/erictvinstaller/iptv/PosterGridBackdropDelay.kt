package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Shows the focused entry as backdrop after a short delay.
internal suspend fun posterGridBackdropDelay(
    focusedEntry: MutableState<PosterEntry?>,
    backdropEntry: MutableState<PosterEntry?>,
) {
    delay(250)
    // The value is read after the delay, so the entry focused at that moment wins.
    backdropEntry.value = focusedEntry.value
}
