/*
 * Detects taps and runs whatever lambda currentTap holds at tap time, so a new handler takes
 * effect without restarting detection.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.tapAgainstCurrent(currentTap: State<() -> Unit>) {
    detectTapGestures(onTap = { currentTap.value() })
}
