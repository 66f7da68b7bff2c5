/*
 * Opens the details pane for a favorited series. The catalog row is read on the IO dispatcher, and
 * a missing or hidden series only shows a toast. Otherwise the loading flag is set and details are
 * fetched through SeriesDetailsFetch with the API readied for the same source tag. On success, the
 * pane depth, focus-restore id, series id, poster, entry, error and details are all set through
 * the callbacks. On failure, only an error message is set.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SeriesFavoriteOpener(
    private val favoriteVisibilityState: ContentVisibilityState,
    private val uiState: AppRootUiState,
    private val setSeriesDetailsLoading: (Boolean) -> Unit,
    private val readyXtreamApiOrNull: (String) -> XtreamApi?,
    private val setPaneDepth: (Int) -> Unit,
    private val setSeriesRestoreFocusEntryId: (Int?) -> Unit,
    private val pe: PosterEntry,
    private val setSeriesDetailsSeriesId: (Int) -> Unit,
    private val seriesId: Int,
    private val setSeriesDetailsPosterUrl: (String?) -> Unit,
    private val setSeriesDetailsEntry: (PosterEntry?) -> Unit,
    private val isSeriesPosterParentalProtected: (Int, Int?) -> Boolean,
    private val setSeriesDetailsError: (String?) -> Unit,
    private val setSeriesDetails: (XtreamSeriesDetails?) -> Unit,
    private val catalogDao: IptvDao
) {
        suspend operator fun invoke() {
            val seriesStream = withContext(Dispatchers.IO) {
                SeriesStreamLookup(catalogDao, seriesId)()
            }
            // The null check and the visibility check share one toast, so the user cannot tell a
            // missing series from a hidden one.
            if (seriesStream == null || !ContentVisibilityFilter.isVisible(favoriteVisibilityState, seriesStream)) {
                uiState.setToast("Serie masquee ou indisponible")
                return
            }

            // The loading flag stays true only across the details fetch, and it is cleared before
            // either outcome is applied.
            setSeriesDetailsLoading(true)
            val xtreamApi = readyXtreamApiOrNull("generic_series_open")
            val result = withContext(Dispatchers.IO) {
                SeriesDetailsFetch(seriesId, xtreamApi)()
            }
            setSeriesDetailsLoading(false)

            // The result pair carries an error message first and the details second. Success is
            // decided only by the details being present.
            result.second?.let { details ->
                setPaneDepth(0)
                setSeriesRestoreFocusEntryId(pe.id)
                setSeriesDetailsSeriesId(seriesId)
                setSeriesDetailsPosterUrl(pe.posterUrl)
                // The entry keeps pe's own fields, such as the title and poster. The category,
                // parental flag and TMDB id come from the catalog row.
                setSeriesDetailsEntry(
                    pe.copy(
                        type = ContentType.SERIES,
                        categoryId = seriesStream.categoryId,
                        parentalProtected = isSeriesPosterParentalProtected(seriesId, seriesStream.categoryId),
                        tmdbId = seriesStream.tmdbId
                    )
                )
                setSeriesDetailsError(null)
                setSeriesDetails(details)
            } ?: run {
                // If the fetch gave no message, a fixed French message is used.
                setSeriesDetailsError(result.first ?: "Impossible de charger la série")
            }
        }
}
