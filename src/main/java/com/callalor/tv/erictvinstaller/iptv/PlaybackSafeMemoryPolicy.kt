/*
 * Turns memory readings into graded responses for playback. band grades one sample from system
 * availability and app heap headroom, and immediateDecision combines that grade with a signal.
 * decisionAfterObservation looks at a timed series and escalates to PROGRESSIVE only when memory
 * shrinks steadily. The object keeps no state, so every result depends only on its arguments.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.ComponentCallbacks2
import kotlin.math.max

internal object PlaybackSafeMemoryPolicy {
    private const val MIB = 1024L * 1024L

    /**
     * Trim levels not listed here, including any unknown value, map to NONE.
     */
    fun signalForTrimLevel(level: Int): PlaybackSafeMemorySignal =
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> PlaybackSafeMemorySignal.RUNNING_MODERATE
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> PlaybackSafeMemorySignal.RUNNING_LOW
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> PlaybackSafeMemorySignal.RUNNING_CRITICAL
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> PlaybackSafeMemorySignal.UI_HIDDEN
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> PlaybackSafeMemorySignal.BACKGROUND
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> PlaybackSafeMemorySignal.BACKGROUND_MODERATE
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> PlaybackSafeMemorySignal.COMPLETE
            else -> PlaybackSafeMemorySignal.NONE
        }

    /**
     * On a tie the first argument wins, so the caller's order decides between equally ranked
     * signals.
     */
    fun strongerSignal(
        first: PlaybackSafeMemorySignal,
        second: PlaybackSafeMemorySignal
    ): PlaybackSafeMemorySignal =
        if (second.priority > first.priority) second else first

    /**
     * Checks run from most to least severe and the first match wins; at each severity the system
     * test comes before the heap test. Example: 20% available with ample headroom and 92% heap
     * used yields RED.
     */
    fun band(sample: PlaybackSafeMemorySample): PlaybackSafeMemoryBand {
        if (sample.lowMemory) return PlaybackSafeMemoryBand.CRITICAL
        if (!sample.isUsable) return PlaybackSafeMemoryBand.UNKNOWN

        // Margin above the system low-memory threshold (unbounded when the threshold is unknown).
        val thresholdHeadroomBytes = if (sample.thresholdBytes > 0L) {
            sample.availableBytes - sample.thresholdBytes
        } else {
            // MAX_VALUE keeps every byte-margin test below false, so only percentages and heap
            // decide.
            Long.MAX_VALUE
        }

        val belowThreshold = sample.thresholdBytes > 0L &&
            sample.availableBytes <= sample.thresholdBytes
        if (belowThreshold || sample.availablePercent <= 5.0) {
            return PlaybackSafeMemoryBand.CRITICAL
        }

        // Heap tests apply only when the heap readings are usable; otherwise they never fire.
        val heapCritical = sample.isHeapUsable &&
            (sample.heapUsedPercent >= 95.0 || sample.heapHeadroomBytes < 12L * MIB)
        if (heapCritical) return PlaybackSafeMemoryBand.CRITICAL

        val red = sample.availablePercent <= 10.0 ||
            thresholdHeadroomBytes < 64L * MIB
        if (red) return PlaybackSafeMemoryBand.RED

        val heapRed = sample.isHeapUsable &&
            (sample.heapUsedPercent >= 90.0 || sample.heapHeadroomBytes < 24L * MIB)
        if (heapRed) return PlaybackSafeMemoryBand.RED

        // Example: a 200 MiB threshold with 300 MiB available leaves 100 MiB of headroom. That
        // clears the 64 MiB RED limit but is under 128 MiB, so the result is ORANGE, given more
        // than 10% available and heap below the red limits.
        val orange = sample.availablePercent <= 15.0 ||
            thresholdHeadroomBytes < 128L * MIB
        if (orange) return PlaybackSafeMemoryBand.ORANGE

        val heapOrange = sample.isHeapUsable &&
            (sample.heapUsedPercent >= 82.0 || sample.heapHeadroomBytes < 40L * MIB)
        if (heapOrange) return PlaybackSafeMemoryBand.ORANGE

        return PlaybackSafeMemoryBand.GREEN
    }

    /**
     * Decides from a single sample; EMERGENCY cases are checked first so that a launch signal
     * cannot mask them.
     */
    fun immediateDecision(
        signal: PlaybackSafeMemorySignal,
        sample: PlaybackSafeMemorySample
    ): PlaybackSafeMemoryDecision {
        if (sample.lowMemory || signal == PlaybackSafeMemorySignal.LOW_MEMORY) {
            return PlaybackSafeMemoryDecision.EMERGENCY
        }
        if (signal == PlaybackSafeMemorySignal.RUNNING_CRITICAL ||
            signal == PlaybackSafeMemorySignal.COMPLETE ||
            band(sample) == PlaybackSafeMemoryBand.CRITICAL
        ) {
            return PlaybackSafeMemoryDecision.EMERGENCY
        }

        if (signal == PlaybackSafeMemorySignal.PLAYBACK_LAUNCH) {
            return PlaybackSafeMemoryDecision.OBSERVE
        }

        return when (band(sample)) {
            PlaybackSafeMemoryBand.RED -> PlaybackSafeMemoryDecision.OBSERVE
            PlaybackSafeMemoryBand.ORANGE -> PlaybackSafeMemoryDecision.OBSERVE
            PlaybackSafeMemoryBand.GREEN,
            PlaybackSafeMemoryBand.UNKNOWN -> when (signal) {
                PlaybackSafeMemorySignal.RUNNING_MODERATE -> PlaybackSafeMemoryDecision.OBSERVE
                PlaybackSafeMemorySignal.RUNNING_LOW -> PlaybackSafeMemoryDecision.OBSERVE
                else -> PlaybackSafeMemoryDecision.NONE
            }
            PlaybackSafeMemoryBand.CRITICAL -> PlaybackSafeMemoryDecision.EMERGENCY
        }
    }

    /**
     * Samples are read oldest first; the result is NONE unless there is an emergency or a
     * sustained decline.
     */
    fun decisionAfterObservation(
        signal: PlaybackSafeMemorySignal,
        samples: List<PlaybackSafeMemorySample>
    ): PlaybackSafeMemoryDecision {
        if (samples.isEmpty()) return PlaybackSafeMemoryDecision.NONE

        val latest = samples.last()
        // This check on the latest sample runs before any length or timing requirement, so even a
        // single sample can escalate.
        if (immediateDecision(signal, latest) == PlaybackSafeMemoryDecision.EMERGENCY) {
            return PlaybackSafeMemoryDecision.EMERGENCY
        }
        // A trend needs at least three usable samples, strictly increasing timestamps and a span
        // of at least 20 seconds; otherwise the result is NONE.
        if (samples.size < 3 || samples.any { !it.isUsable }) return PlaybackSafeMemoryDecision.NONE

        val timestampsMonotonic = samples.zipWithNext().all { (before, after) ->
            after.capturedAtMs > before.capturedAtMs
        }
        val elapsedMs = samples.last().capturedAtMs - samples.first().capturedAtMs
        if (!timestampsMonotonic || elapsedMs < 20_000L) return PlaybackSafeMemoryDecision.NONE

        val first = samples.first()
        val last = samples.last()
        val availableFalling = first.availableBytes - last.availableBytes
        val heapGrowing = last.heapUsedBytes - first.heapUsedBytes
        // Steps scale with device size: 2 GiB total gives max(16, 40.96), about 41 MiB, and a 256
        // MiB heap gives max(8, 5.12), which is 8 MiB.
        val availableStep = max(16L * MIB, first.totalBytes / 50L)
        val heapStep = max(8L * MIB, first.heapMaxBytes / 50L)

        // Counts consecutive pairs whose drop exceeds 0.5% of total memory, with a floor of 4 MiB;
        // 2 GiB total makes that about 10 MiB per step.
        val stableDrops = samples.zipWithNext().count { (before, after) ->
            (before.availableBytes - after.availableBytes) > max(4L * MIB, first.totalBytes / 200L)
        }
        // Escalation needs either a fall beyond availableStep with at least two such drops, or
        // heap growth beyond heapStep on its own.
        if ((availableFalling <= availableStep || stableDrops < 2) && heapGrowing <= heapStep) {
            return PlaybackSafeMemoryDecision.NONE
        }

        return when (band(last)) {
            PlaybackSafeMemoryBand.CRITICAL -> PlaybackSafeMemoryDecision.EMERGENCY
            PlaybackSafeMemoryBand.RED,
            PlaybackSafeMemoryBand.ORANGE -> PlaybackSafeMemoryDecision.PROGRESSIVE
            // In GREEN, a declining trend matters only when the system also reports RUNNING_LOW.
            PlaybackSafeMemoryBand.GREEN -> if (signal == PlaybackSafeMemorySignal.RUNNING_LOW) {
                PlaybackSafeMemoryDecision.PROGRESSIVE
            } else {
                PlaybackSafeMemoryDecision.NONE
            }
            PlaybackSafeMemoryBand.UNKNOWN -> PlaybackSafeMemoryDecision.NONE
        }
    }
}
