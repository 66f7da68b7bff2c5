/*
 * Loads details for one series and publishes the result into Compose state holders. The details
 * come from XtreamDetailsRequestCache on the IO dispatcher, and state is then written back on the
 * caller's context. The loading flag is only cleared here, whichever way the fetch ends. Success
 * fills the series id, poster, entry and details states; any other outcome sets the error state
 * and a toast.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateSeriesDetails(
    seriesDetailsLoadingState: MutableState<Boolean>,
    seriesDetailsErrorState: MutableState<String?>,
    uiState: AppRootUiState,
    paneDepthState: MutableState<Int>,
    seriesDetailsSeriesIdState: MutableState<Int?>,
    seriesId: Int,
    seriesDetailsPosterUrlState: MutableState<String?>,
    seriesDetailsEntryState: MutableState<PosterEntry?>,
    stream: StreamEntity,
    api2: XtreamApi,
    isSeriesPosterParentalProtected: (Int, Int?) -> Boolean,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>
) {
    // Series details are fetched (or served from cache) off the main thread
    val (error, details) = withContext(Dispatchers.IO) {
        XtreamDetailsRequestCache.getOrFetchSeries(seriesId, api2, "home_series_open")
    }
    // Cleared before branching so that success and failure both end loading.
    seriesDetailsLoadingState.value = false
    if (error == null && details != null) {
        paneDepthState.value = 0
        seriesDetailsSeriesIdState.value = seriesId
        seriesDetailsPosterUrlState.value = details.info?.cover
        // Stream fields take priority through ?:, so a null stream.year falls back to
        // details.info?.year.
        seriesDetailsEntryState.value = PosterEntry(
            id = seriesId,
            title = stream.name,
            playbackUrl = api2.buildSeriesUrl(seriesId, stream.containerExtension),
            contentType = ContentType.SERIES,
            streamIconUrl = stream.icon ?: details.info?.cover,
            year = stream.year ?: details.info?.year,
            overview = stream.plot ?: details.info?.plot,
            rating = stream.rating ?: details.info?.rating,
            genre = stream.genre ?: details.info?.genres,
            categoryId = stream.categoryId,
            durationMinutes = details.info?.duration,
            parentalProtected = isSeriesPosterParentalProtected(seriesId, stream.categoryId),
            tmdbId = stream.tmdbId
        )
        seriesDetailsState.value = details
    } else {
        // Reached on an error or on null details; a null error uses the fixed fallback text.
        seriesDetailsErrorState.value = error ?: "Détails série indisponibles"
        uiState.toast = error ?: "Détails série indisponibles"
    }
}
