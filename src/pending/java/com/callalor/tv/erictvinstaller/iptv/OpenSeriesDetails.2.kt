/*
 * Loads series details for a stream on Dispatchers.IO through XtreamDetailsRequestCache, then
 * reports the result only through the caller's setter callbacks. On failure it turns loading off,
 * sets the error and shows it as a toast. On success it sets the poster URL, a PosterEntry built
 * from local and remote fields, and the details, and turns loading off last.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openSeriesDetails(
    setSeriesDetailsLoading: (Boolean) -> Unit,
    setSeriesDetailsError: (String?) -> Unit,
    uiState: AppRootUiState,
    setSeriesDetailsPosterUrl: (String?) -> Unit,
    st: StreamEntity,
    setSeriesDetailsEntry: (PosterEntry?) -> Unit,
    setSeriesDetails: (XtreamSeriesDetails?) -> Unit,
    id: Int,
    api: com.callalor.tv.erictvinstaller.iptv.XtreamApi,
    isSeriesPosterParentalProtected: (Int?, Int?) -> Boolean,
) {
    // The first component is an error message, the second the fetched details.
    val (errorMessage, remoteDetails) = withContext(Dispatchers.IO) {
        XtreamDetailsRequestCache.getOrFetchSeries(
            id,
            api,
            "search_series_open"
        )
    }

    // A null details object counts as a failure even without a message, so (null, null) shows the
    // fallback text.
    if (errorMessage != null || remoteDetails == null) {
        val message = errorMessage ?: "Details serie indisponibles"
        setSeriesDetailsLoading(false)
        setSeriesDetailsError(message)
        uiState.setToast(message)
        return
    }

    setSeriesDetailsPosterUrl(st.icon ?: remoteDetails.info.cover)
    // Each field takes the local st value and falls back to remote info only when that value is
    // null; duration always comes from the remote info.
    setSeriesDetailsEntry(
        PosterEntry(
            providerStreamId = st.id,
            name = st.name,
            thumbUrl = api.buildSeriesUrl(st.id, st.containerExtension),
            type = ContentType.SERIES,
            logo = st.icon ?: remoteDetails.info.cover,
            year = st.year ?: remoteDetails.info.year,
            plot = st.plot ?: remoteDetails.info.plot,
            rating = st.rating ?: remoteDetails.info.rating,
            genre = st.genre ?: remoteDetails.info.genres,
            categoryId = st.categoryId,
            isAdult = isSeriesPosterParentalProtected(st.id, st.categoryId),
            durationSeconds = remoteDetails.info.duration,
            tmdbId = st.tmdbId,
        )
    )
    // Details are set before loading is cleared.
    setSeriesDetails(remoteDetails)
    setSeriesDetailsLoading(false)
}
