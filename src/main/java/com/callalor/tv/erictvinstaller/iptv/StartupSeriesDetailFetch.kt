/*
 * Fetches series details through the shared request cache, labelled as the startup detail request.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun fetchSeriesDetailForStartup(seriesId: Int, api: XtreamApi) =
    XtreamDetailsRequestCache.getOrFetchSeries(seriesId, api, "startup_tmdb_series_detail")
