/*
 * After a 450 ms pause, marks the first frame as rendered and fires the callback, but only if no
 * newer playback generation started meanwhile.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun notifyFirstFrameRendered(
    currentGeneration: Int,
    onFirstFrameRendered: () -> Unit,
    playbackGeneration: MutableState<Int>,
    renderedFirstFrame: MutableState<Boolean>
) {
    delay(450L)
    if (playbackGeneration.value == currentGeneration) {
        renderedFirstFrame.value = true
        onFirstFrameRendered()
    }
}
