/*
 * Fetches series details through the request cache on the IO dispatcher, then fills the caller's
 * detail-pane state. On failure it ends loading, stores the error (or a default message) and shows
 * it as a toast. On success it resets pane depth, stores the id and cover, builds a poster entry
 * and sets the details last.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openSeriesDetails(
    uiState: AppRootUiState,
    seriesId: Int,
    stream: StreamEntity?,
    api: XtreamApi,
    isSeriesPosterParentalProtected: (Int, Int?) -> Boolean,
    seriesDetailsLoading: MutableState<Boolean>,
    seriesDetailsError: MutableState<String?>,
    paneDepth: MutableState<Int>,
    seriesDetailsSeriesId: MutableState<Int?>,
    seriesDetailsPosterUrl: MutableState<String?>,
    seriesDetailsEntry: MutableState<PosterEntry?>,
    seriesDetails: MutableState<XtreamSeriesDetails?>

) {
    val (error, details) = withContext(Dispatchers.IO) {
        XtreamDetailsRequestCache.getOrFetchSeries(
            seriesId = seriesId,
            api = api,
            source = "radio_series_promo"
        )
    }


    // Cleared before branching, so loading ends on both the error path and the success path.
    seriesDetailsLoading.value = false

    if (error != null || details == null) {
        seriesDetailsError.value = error ?: "Détails série indisponibles"
        uiState.toast = seriesDetailsError.value
        return
    }

    paneDepth.value = 0
    seriesDetailsSeriesId.value = seriesId
    seriesDetailsPosterUrl.value = details.info?.cover
    // Catalog stream fields take priority over fetched info. With stream null, title, poster,
    // year, overview, rating and genre all come from details.info, while the category and provider
    // TMDB id stay null.
    seriesDetailsEntry.value =
        PosterEntry(
            id = seriesId,
            title = stream?.name ?: details.info.title,
            url = api.buildSeriesUrl(seriesId, stream?.containerExtension),
            contentType = ContentType.SERIES,
            posterUrl = stream?.icon ?: details.info.cover,
            categoryId = stream?.categoryId,
            year = stream?.year ?: details.info.year,
            overview = stream?.plot ?: details.info.plot,
            rating = stream?.rating ?: details.info.rating,
            genre = stream?.genre ?: details.info.genres,
            duration = details.info.duration,
            isParentalProtected = isSeriesPosterParentalProtected(seriesId, stream?.categoryId),
            providerTmdbId = stream?.tmdbId
        )
    seriesDetails.value = details
}
