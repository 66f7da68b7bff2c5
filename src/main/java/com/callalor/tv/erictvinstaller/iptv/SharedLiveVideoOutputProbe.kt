/*
 * Bundles a playing flag, render counters and a time that defaults to -1.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class SharedLiveVideoOutputProbe(
    val isPlaying: Boolean,
    val counters: VlcRenderCounters,
    val timeMs: Long = -1L,
)
