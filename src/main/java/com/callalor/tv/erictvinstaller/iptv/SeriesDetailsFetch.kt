/*
 * Fetches series details by id through XtreamDetailsRequestCache, passing the possibly-null API
 * and a fixed source label.
 */
package com.callalor.tv.erictvinstaller.iptv

class SeriesDetailsFetch(
    private val seriesId: Int,
    private val api: XtreamApi?
) {
        suspend operator fun invoke() = XtreamDetailsRequestCache.getOrFetchSeries(
            seriesId = seriesId,
            api = api,
            source = "generic_series_open"
        )

}
