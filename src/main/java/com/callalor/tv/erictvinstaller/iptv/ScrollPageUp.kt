/*
 * Animates scrolling 160 pixels up, clamped so it never goes below zero.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState

suspend fun scrollPageUp(state: ScrollState) {
    state.animateScrollTo((state.value - 160).coerceAtLeast(0))
}
