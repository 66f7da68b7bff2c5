package com.callalor.tv.erictvinstaller.iptv

/**
 * The channels of the list that are on screen: [visibleItemCount] rows from [firstVisibleIndex],
 * cut to the list's bounds (EpgRefreshLoop refreshes only these).
 */
internal fun visibleEpgRefreshWindow(
    streams: List<XtreamStream>,
    firstVisibleIndex: Int,
    visibleItemCount: Int,
): List<XtreamStream> {
    val from = firstVisibleIndex.coerceIn(0, streams.size)
    val to = (from + visibleItemCount.coerceAtLeast(0)).coerceAtMost(streams.size)
    return streams.subList(from, to)
}

/**
 * The rows are redrawn when the refresh changed a programme, or while a visible channel has a
 * programme on now, so its progress bar moves on.
 */
internal fun shouldBumpEpgInlineVersion(
    changed: Boolean,
    visibleStreams: List<XtreamStream>,
    epgCache: EpgNowNextCache,
): Boolean = changed || visibleStreams.any { epgCache.get(it.id)?.hasLiveProgress() == true }
