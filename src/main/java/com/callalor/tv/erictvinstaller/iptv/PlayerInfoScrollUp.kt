/*
 * Animates infoScroll toward its end by 160 dp, converted to pixels with infoDensity.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.unit.dp

private class PlayerInfoScrollUp(
    private val infoScroll: androidx.compose.foundation.ScrollState,
    private val infoDensity: androidx.compose.ui.unit.Density
) {
    suspend fun scroll() {
        this.infoScroll.animateScrollBy(
            value = with(this.infoDensity) { with(160.dp) { this@with.toPx() } }
        )
    }
}
