package com.callalor.tv.erictvinstaller.iptv

/**
 * Fetch Series Trailers Block — résout les trailers TMDB au niveau série.
 */
suspend fun fetchSeriesTrailersBlock(tmdbTvId: Int): List<TmdbClient.TmdbTrailer> =
    TmdbClient.fetchSeriesTrailers("YOUR_TMDB_API_KEY", tmdbTvId)
