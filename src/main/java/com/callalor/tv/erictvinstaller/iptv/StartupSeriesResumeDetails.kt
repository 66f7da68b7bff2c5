/*
 * Does the same cached series-details lookup as the startup detail fetch, but labelled as the
 * resume request.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun fetchResumeSeriesDetails(seriesId: Int, api: XtreamApi) =
    XtreamDetailsRequestCache.getOrFetchSeries(seriesId, api, "startup_tmdb_series_resume")
