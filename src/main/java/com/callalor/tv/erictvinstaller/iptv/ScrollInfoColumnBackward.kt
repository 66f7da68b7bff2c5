/*
 * Animates the scroll back by stepPx; ScrollState stops at the start if the step overshoots.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun scrollInfoColumnBackward(
    scroll: ScrollState,
    stepPx: Float
) {
    scroll.animateScrollBy(-stepPx)
}
