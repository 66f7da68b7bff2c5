/*
 * Loads details for a selected series and publishes the outcome into Compose state. The fetch goes
 * through XtreamDetailsRequestCache on Dispatchers.IO, and the result is applied only if the
 * navigation nonce captured at construction still equals the current one. On success it fills the
 * detail states and resets the pane depth. On failure it records an error, shows it as a toast and
 * pops the newest similar-series back-stack entry.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SeriesDetailsLoadEffect(
    private val navigationNonce: Int,
    private val currentSimilarSeriesNavigationNonce: () -> Int,
    private val uiState: AppRootUiState,
    private val similarSeriesBackStack: SnapshotStateList<SimilarSeriesBackEntry>,
    private val selectedId: Int,
    private val selected: PosterEntry,
    private val decorateSeriesPosterParental: (PosterEntry) -> PosterEntry,
    private val api: XtreamApi,
    private val seriesDetailsLoading: MutableState<Boolean>,
    private val seriesDetailsError: MutableState<String>,
    private val seriesDetailsSeriesId: MutableState<Int?>,
    private val seriesDetailsPosterUrl: MutableState<String?>,
    private val seriesDetailsEntry: MutableState<PosterEntry?>,
    private val seriesDetails: MutableState<XtreamSeriesDetails?>,
    private val paneDepth: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // The first element of the pair is used as error text and the second as the series
        // details.
        val (details, series) = withContext(Dispatchers.IO) {
            XtreamDetailsRequestCache.getOrFetchSeries(
                seriesId = selectedId,
                api = api,
                source = "series_detail_recommendation"
            )
        }
        // A newer navigation started meanwhile; this result is stale.
        if (navigationNonce != currentSimilarSeriesNavigationNonce()) return
        // The loading flag is cleared only for a current result; a stale result returns before
        // this line and leaves the flag unchanged.
        seriesDetailsLoading.value = false
        // Success needs no error text and a non-null series; any other combination, including both
        // being null, takes the error branch.
        if (details == null && series != null) {
            prepareInlineTrailerForExit()
            seriesDetailsSeriesId.value = selectedId
            // The selected entry's own poster URL wins; the series cover is used only when that
            // URL is null.
            seriesDetailsPosterUrl.value = selected.posterUrl ?: series.info.cover
            seriesDetailsEntry.value = decorateSeriesPosterParental(selected)
            seriesDetails.value = series
            paneDepth.value = 0
        } else {
            // When the fetch gives no error text, a fixed fallback message is used.
            seriesDetailsError.value = details ?: "Détails série indisponibles"
            uiState.toast = seriesDetailsError.value
            // Only the newest entry is removed, and only when the stack is non-empty, so a failure
            // with an empty stack leaves it unchanged.
            if (similarSeriesBackStack.isNotEmpty()) similarSeriesBackStack.removeAt(similarSeriesBackStack.lastIndex)
        }
    }
}
