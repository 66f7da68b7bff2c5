/*
 * Holds one playback sample; statsText prints its render counters, or n/a when there are none.
 */
package com.callalor.tv.erictvinstaller.iptv

class SharedLiveProgressProbe(
    val timeMs: Long,
    val isPlaying: Boolean,
    val counters: VlcRenderCounters?,
) {
    val statsText: String get() = counters?.let { c ->
        "decoded=${c.decodedVideo} displayed=${c.displayedPictures} audio=${c.playedAudioBuffers}"
    } ?: "n/a"
}
