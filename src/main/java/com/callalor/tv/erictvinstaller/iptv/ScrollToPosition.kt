/*
 * Animates scrolling to y after clamping it into 0..maxValue, so -50 becomes 0.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState

suspend fun scrollToPosition(state: ScrollState, y: Int) {
    state.animateScrollTo(y.coerceIn(0, state.maxValue))
}
