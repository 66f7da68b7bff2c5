package com.callalor.tv.erictvinstaller.iptv

/**
 * Memoized transforms of the live channel list. [source] is the exact list
 * instance the transforms were computed from; [dedupedRows] is the deduplicated
 * form of the live rows.
 */
internal class LiveRowsMemo(
    val source: List<XtreamStream>,
    val liveRows: List<XtreamStream>,
    val dedupedRows: List<XtreamStream>,
    private val sortedLiveIds: IntArray,
) {
    /** Binary search over the sorted live ids. */
    fun containsId(id: Int): Boolean = sortedLiveIds.binarySearch(id) >= 0
}
