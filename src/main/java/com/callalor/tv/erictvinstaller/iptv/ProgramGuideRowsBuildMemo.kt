/*
 * Remembers the inputs of the last rows build together with the per-stream fallback programmes
 * built from them. matchesContext is false until storeContext has run, and after that it is true
 * only when every input equals the stored one. The streams list and the EPG store are compared by
 * reference, so a new list with the same content still counts as a change. The MIN_VALUE and null
 * starting values sit behind the valid flag, so they are never compared on their own.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ProgramGuideRowsBuildMemo {
    /**
     * Compared with ===, so this holds the exact instance passed in and not a copy.
     */
    var streams: List<XtreamStream>? = null
    var epgStore: XmlTvEpgStore? = null
    var directBucket: Long = Long.MIN_VALUE
    var periodStartMs: Long = Long.MIN_VALUE
    var periodEndMs: Long = Long.MIN_VALUE
    var epgLoaded = false
    var epgRefreshToken: Long = Long.MIN_VALUE
    var period: ProgramGuideTab? = null
    var dayOffset: Int = Int.MIN_VALUE
    var tomorrowMode = false
    /**
     * Set only by storeContext. Until it is set, no context matches, even one that equals the
     * starting field values.
     */
    var valid = false
    /**
     * Returned for reuse only while the stored context matches; it is replaced together with the
     * context.
     */
    var fallbackByStreamId: Map<Int, List<EpgProgram>> = emptyMap()

    fun matchesContext(
        streams: List<XtreamStream>,
        epgStore: XmlTvEpgStore,
        directBucket: Long,
        periodStartMs: Long,
        periodEndMs: Long,
        epgLoaded: Boolean,
        epgRefreshToken: Long,
        period: ProgramGuideTab,
        dayOffset: Int,
        tomorrowMode: Boolean,
    ): Boolean = valid &&
        this.streams === streams &&
        this.epgStore === epgStore &&
        this.directBucket == directBucket &&
        this.periodStartMs == periodStartMs &&
        this.periodEndMs == periodEndMs &&
        this.epgLoaded == epgLoaded &&
        this.epgRefreshToken == epgRefreshToken &&
        this.period == period &&
        this.dayOffset == dayOffset &&
        this.tomorrowMode == tomorrowMode

    fun storeContext(
        streams: List<XtreamStream>,
        epgStore: XmlTvEpgStore,
        directBucket: Long,
        periodStartMs: Long,
        periodEndMs: Long,
        epgLoaded: Boolean,
        epgRefreshToken: Long,
        period: ProgramGuideTab,
        dayOffset: Int,
        tomorrowMode: Boolean,
        fallbackByStreamId: Map<Int, List<EpgProgram>>,
    ) {
        this.streams = streams
        this.epgStore = epgStore
        this.directBucket = directBucket
        this.periodStartMs = periodStartMs
        this.periodEndMs = periodEndMs
        this.epgLoaded = epgLoaded
        this.epgRefreshToken = epgRefreshToken
        this.period = period
        this.dayOffset = dayOffset
        this.tomorrowMode = tomorrowMode
        this.fallbackByStreamId = fallbackByStreamId
        valid = true
    }
}
