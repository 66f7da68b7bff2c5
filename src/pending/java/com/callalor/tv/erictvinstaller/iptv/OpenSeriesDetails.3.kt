/*
 * Fetches series details through XtreamDetailsRequestCache, tagging the request with the
 * series_open trigger.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun openSeriesDetails(
    seriesId: Int,
    api: XtreamApi
): Pair<String?, XtreamSeriesDetails?> = XtreamDetailsRequestCache.getOrFetchSeries(
    seriesId = seriesId,
    api = api,
    trigger = "series_open"
)
