package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.extractor.SeekMap

/** Wraps a source SeekMap and exposes the extended duration, seeking inside the original one. */
class TimeshiftGrownSeekMap(
    private val original: SeekMap,
    private val originalDurationUs: Long,
    private val extendedDurationUs: Long,
) : SeekMap {
    override fun isSeekable(): Boolean = original.isSeekable
    override fun getDurationUs(): Long = extendedDurationUs
    /**
     * Seek points come only from the original map. The requested time is first mapped through
     * seekTimeInsideOriginalUs.
     */
    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints =
        original.getSeekPoints(
            TimeshiftGrowthPolicy.seekTimeInsideOriginalUs(timeUs, originalDurationUs),
        )
}
