/*
 * Suspend action that fills the related-movies state for a VOD detail from the shared catalog,
 * using the first candidate TMDb id. It sets relatedMoviesLoading to true, runs the lookup on
 * Dispatchers.IO, and filters the returned rows by content visibility. It then maps each row into
 * a VOD PosterEntry and clears the loading flag.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Charge les films similaires du catalogue partagé à partir du premier identifiant TMDb candidat. */
internal class RelatedMoviesLoader(
    private val detailExtrasCacheHit: MutableState<Boolean>,
    private val tmdbCandidateIds: MutableState<List<Int>>,
    private val tmdbRelatedMovieEntries: MutableState<List<PosterEntry>>,
    private val relatedMoviesLoading: MutableState<Boolean>,
    private val context: Context,
    private val vodId: Int,
    private val contentVisibilityState: ContentVisibilityState,
    private val api: XtreamApi?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // It returns without touching any state when the extras came from the cache.
        if (detailExtrasCacheHit.value) return
        // Only the first candidate counts, and an id of zero or below counts as absent, so [0, 42]
        // gives null rather than 42.
        val primaryTmdb = tmdbCandidateIds.value.firstOrNull()?.takeIf { it > 0 }
        // With no usable id, the list and the loading flag are cleared so that earlier results are
        // not left showing.
        if (primaryTmdb == null) {
            tmdbRelatedMovieEntries.value = emptyList()
            relatedMoviesLoading.value = false
            return
        }
        relatedMoviesLoading.value = true
        val rows =
            withContext(Dispatchers.IO) {
                // The lookup is capped at 20 rows before visibility filtering, so fewer may
                // remain.
                resolveSharedMovieRelatedCatalogStreams(context, primaryTmdb, vodId, resultLimit = 20)
            }
        tmdbRelatedMovieEntries.value =
            rows
                .filter { ContentVisibilityFilter.isVisible(contentVisibilityState, it) }
                .map { s ->
                    PosterEntry(
                        id = s.id,
                        title = s.name,
                        url = api?.buildVodUrl(s.id, s.containerExtension).orEmpty(),
                        contentType = ContentType.VOD,
                        posterUrl = s.icon,
                        year = s.year,
                        overview = s.plot,
                        rating = s.rating,
                        genre = s.genre,
                        categoryId = s.categoryId,
                        providerTmdbId = s.tmdbId
                    )
                }
        relatedMoviesLoading.value = false
    }
}
