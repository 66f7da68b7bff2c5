/*
 * Animates the scroll forward by stepPx; ScrollState stops at the end if the step overshoots.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun scrollInfoColumnForward(
    scroll: ScrollState,
    stepPx: Float
) {
    scroll.animateScrollBy(stepPx)
}
