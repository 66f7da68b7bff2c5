/*
 * Passes a possibly null VOD detail's IDs and the search hints to the shared movie TMDB extras
 * resolver.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

internal suspend fun resolveTmdbExtras(
    context: Context,
    vodId: Int,
    det: XtreamVodInfo?,
    searchTitle: String?,
    fallbackTitle: String?,
    searchYear: String?,
): SharedTmdbExtrasResolution {
    return resolveSharedMovieTmdbExtras(
        context = context,
        vodId = vodId,
        initialTmdbId = det?.tmdbId?.takeIf { it > 0 },
        initialImdbId = det?.imdbId,
        searchTitle = searchTitle,
        fallbackTitle = fallbackTitle,
        searchYear = searchYear,
    )
}
