/*
 * Opens the details pane for a favorited movie. The catalog row is read on the IO dispatcher, and
 * a missing or hidden movie shows a toast. A visible movie gets a playback URL built from the
 * readied API and its container extension. The pane state is then set, and an entry merging pe
 * with the catalog row is published. No network fetch happens here, so the details come from pe
 * and the catalog alone.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VodFavoriteOpener(
    private val favoriteVisibilityState: ContentVisibilityState,
    private val uiState: AppRootUiState,
    private val readyXtreamApiOrNull: (String) -> XtreamApi?,
    private val vodId: Int,
    private val setPaneDepth: (Int) -> Unit,
    private val setVodRestoreFocusEntryId: (Int?) -> Unit,
    private val pe: PosterEntry,
    private val setVodDetailsEntry: (PosterEntry?) -> Unit,
    private val isVodPosterParentalProtected: (Int, Int?) -> Boolean,
    private val catalogDao: IptvDao
) {
        suspend operator fun invoke() {
            val vodStream = withContext(Dispatchers.IO) {
                VodStreamLookup(catalogDao, vodId)()
            }
            if (vodStream == null || !ContentVisibilityFilter.isVisible(favoriteVisibilityState, vodStream)) {
                uiState.setToast("Film masque ou indisponible")
                return
            }
            val xtreamApi = readyXtreamApiOrNull("generic_vod_open")
            // With no ready API, the URL is an empty string rather than null.
            val streamUrl = xtreamApi?.buildVodUrl(vodId, vodStream.containerExtension).orEmpty()
            setPaneDepth(0)
            setVodRestoreFocusEntryId(pe.id)
            // Here pe's poster and year take priority over the catalog's, which is the reverse of
            // RawFavoriteEntries. The plot, rating, genre, category and TMDB id always come from
            // the catalog row.
            setVodDetailsEntry(
                pe.copy(
                    streamUrl = streamUrl,
                    type = ContentType.VOD,
                    posterUrl = pe.posterUrl ?: vodStream.icon,
                    year = pe.year ?: vodStream.year,
                    plot = vodStream.plot,
                    rating = vodStream.rating,
                    genre = vodStream.genre,
                    categoryId = vodStream.categoryId,
                    parentalProtected = isVodPosterParentalProtected(vodId, vodStream.categoryId),
                    tmdbId = vodStream.tmdbId
                )
            )
        }
}
