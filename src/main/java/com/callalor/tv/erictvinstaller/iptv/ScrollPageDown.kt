/*
 * Animates scrolling 160 pixels down, clamped so it never passes maxValue.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState

suspend fun scrollPageDown(state: ScrollState) {
    state.animateScrollTo((state.value + 160).coerceAtMost(state.maxValue))
}
