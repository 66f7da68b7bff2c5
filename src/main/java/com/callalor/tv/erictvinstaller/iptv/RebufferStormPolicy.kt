/*
 * Counts a rebuffer only when starvation has just begun and no content glitch was recent.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object RebufferStormPolicy {
    const val CONTENT_GLITCH_WINDOW_MS = 15_000L

    fun countsRebuffer(
        starvingNow: Boolean,
        starvingPrev: Boolean,
        contentGlitchRecent: Boolean,
    ): Boolean = starvingNow && !starvingPrev && !contentGlitchRecent
}
