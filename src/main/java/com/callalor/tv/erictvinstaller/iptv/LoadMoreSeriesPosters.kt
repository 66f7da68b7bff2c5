/*
 * Asks for more series posters by passing the callback, SERIES and the given sort mode to
 * loadMorePosterWindow.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun loadMoreSeriesPosters(
    seriesSortMode: MediaPosterSortMode,
    loadMorePosterWindowCallback: suspend (ContentType, MediaPosterSortMode) -> Unit
) {
    loadMorePosterWindow(
        loadMorePosterWindowCallback,
        ContentType.SERIES,
        seriesSortMode
    )
}
