/*
 * Compares each VLC render counter sample with the one before it, then reports which counters grew
 * and how long the display has stalled. Any of these restarts the baseline instead of reporting
 * progress: a missing or negative sample, a new media generation, a shrinking counter, or a clock
 * that went backwards.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Tracks progress of the VLC render counters between observations. Decoder warmup can
 * decode frames before a Surface is ready, so display stall time is only measured once a
 * display advance has been seen in the current media generation.
 */
internal class VlcRenderProgressTracker {
    private var previous: VlcRenderCounters? = null
    private var displayMonitoringArmed = false
    private var lastDisplayProgressAtMs = 0L
    private var lastObservationAtMs = 0L

    fun reset() {
        previous = null
        displayMonitoringArmed = false
        lastDisplayProgressAtMs = 0L
        lastObservationAtMs = 0L
    }

    fun observe(counters: VlcRenderCounters?, nowMs: Long): VlcRenderProgressObservation {
        if (counters == null ||
            counters.decodedVideo < 0L ||
            counters.displayedPictures < 0L ||
            counters.playedAudioBuffers < 0L
        ) {
            // Negative counters are treated like missing ones and clear all stored state.
            reset()
            return VlcRenderProgressObservation(baselineReset = true)
        }
        // The first sample after a reset returns only baselineReset. Advances are reported from
        // the second sample on.
        val old = previous
        val discontinuous = old == null ||
            counters.mediaGeneration != old.mediaGeneration ||
            counters.decodedVideo < old.decodedVideo ||
            counters.displayedPictures < old.displayedPictures ||
            counters.playedAudioBuffers < old.playedAudioBuffers ||
            nowMs < lastObservationAtMs
        previous = counters
        lastObservationAtMs = nowMs
        if (discontinuous) {
            displayMonitoringArmed = false
            lastDisplayProgressAtMs = nowMs
            return VlcRenderProgressObservation(baselineReset = true)
        }
        // old cannot be null here, because a null old already makes discontinuous true.
        checkNotNull(old)
        val displayAdvanced = counters.displayedPictures > old.displayedPictures
        if (displayAdvanced) {
            displayMonitoringArmed = true
            lastDisplayProgressAtMs = nowMs
        }
        return VlcRenderProgressObservation(
            decodedAdvanced = counters.decodedVideo > old.decodedVideo,
            displayedAdvanced = displayAdvanced,
            audioAdvanced = counters.playedAudioBuffers > old.playedAudioBuffers,
            displayMonitoringArmed = displayMonitoringArmed,
            displayStalledForMs = if (displayMonitoringArmed) nowMs - lastDisplayProgressAtMs else 0L
        )
    }
}
