package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.common.C

/**
 * Shared by the data source, the extractor and its track outputs of one growing TS: the original
 * seek map, the continuations read past the first end of file, the latest sample time, and the
 * grown duration still to publish.
 */
class TimeshiftGrowthState(private val listener: Listener? = null) {
    interface Listener {
        fun onGrown(state: TimeshiftGrowthState, continuation: Int, addedBytes: Long, totalBytes: Long, attempts: Int)
        fun onGaveUp(state: TimeshiftGrowthState, reason: TimeshiftGrowthPolicy.GiveUp, detail: String?, totalBytes: Long)
    }

    @Volatile var originalDurationUs: Long = C.TIME_UNSET
        private set
    @Volatile var originalSeekable: Boolean = false
        private set
    @Volatile var continuations: Int = 0
        private set
    @Volatile var gaveUp: TimeshiftGrowthPolicy.GiveUp? = null
        private set
    @Volatile private var largestSampleTimeUs: Long = C.TIME_UNSET
    @Volatile private var publishedDurationUs: Long = 0L
    @Volatile private var seeks: Int = 0

    fun noteOriginalSeekMap(seekable: Boolean, durationUs: Long) {
        originalSeekable = seekable
        originalDurationUs = durationUs
    }

    fun noteSampleTimeUs(timeUs: Long) {
        if (largestSampleTimeUs == C.TIME_UNSET || timeUs > largestSampleTimeUs) largestSampleTimeUs = timeUs
    }

    fun noteSeek() {
        seeks++
    }

    fun noteGrown(addedBytes: Long, totalBytes: Long, attempts: Int) {
        continuations++
        listener?.onGrown(this, continuations, addedBytes, totalBytes, attempts)
    }

    fun noteGaveUp(reason: TimeshiftGrowthPolicy.GiveUp, detail: String?, totalBytes: Long) {
        if (gaveUp != null) return
        gaveUp = reason
        listener?.onGaveUp(this, reason, detail, totalBytes)
    }

    /**
     * The grown duration to republish, or 0: only past a continuation and a known original
     * duration, once the samples went at least a second past what was published (at the end of
     * input, any gain).
     */
    fun takeDurationToPublishUs(endOfInput: Boolean): Long {
        val original = originalDurationUs
        val reached = largestSampleTimeUs
        if (continuations == 0 || original == C.TIME_UNSET || original <= 0L || reached == C.TIME_UNSET) return 0L
        val grown = maxOf(original, reached)
        val published = maxOf(original, publishedDurationUs)
        val step = if (endOfInput) 1L else 1_000_000L
        if (grown - published < step) return 0L
        publishedDurationUs = grown
        return grown
    }
}
