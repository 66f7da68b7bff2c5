/*
 * Holds one snapshot of system RAM and JVM heap figures, whose derived values fall back to neutral
 * defaults when the raw numbers are inconsistent.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Sample RAM systeme + heap JVM.
 * [availablePercent] derive de total/available.
 */
internal data class PlaybackSafeMemorySample(
    val totalBytes: Long,
    val availableBytes: Long,
    val thresholdBytes: Long,
    val lowMemory: Boolean,
    val heapUsedBytes: Long,
    val heapMaxBytes: Long,
    val capturedAtMs: Long
) {
    /**
     * False when total is not positive or available lies outside 0..total, for example 9 available
     * of 8 total.
     */
    val isUsable: Boolean get() =
        totalBytes > 0L &&
            availableBytes in 0..totalBytes &&
            thresholdBytes >= 0L

    val isHeapUsable: Boolean get() =
        heapMaxBytes > 0L && heapUsedBytes in 0..heapMaxBytes

    /**
     * For example, 2 GiB available of 8 GiB gives 25.0, while an unusable sample reports 100.0.
     */
    val availablePercent: Double get() =
        if (isUsable) availableBytes * 100.0 / totalBytes else 100.0

    /** Pourcentage heap en utilisation par rapport au max JVM. */
    val heapUsedPercent: Double get() =
        if (isHeapUsable) heapUsedBytes * 100.0 / heapMaxBytes else 0.0

    /**
     * Unusable heap data yields Long.MAX_VALUE, so a headroom check sees unlimited room.
     */
    val heapHeadroomBytes: Long get() =
        if (isHeapUsable) heapMaxBytes - heapUsedBytes else Long.MAX_VALUE
}
