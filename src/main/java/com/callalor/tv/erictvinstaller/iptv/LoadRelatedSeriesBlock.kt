/*
 * Loads related series from the first TMDB candidate id, filters them by content visibility and
 * publishes them as series poster entries. A loading flag is raised while this runs. Nothing
 * happens when the cache-hit flag is set.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load Related Series Block — charge les séries associées via TMDB.
 */
internal suspend fun loadRelatedSeriesBlock(
    detailExtrasCacheHit: MutableState<Boolean>,
    tmdbCandidateIds: MutableState<List<Int>>,
    tmdbRelatedSeriesEntries: MutableState<List<PosterEntry>>,
    relatedSeriesLoading: MutableState<Boolean>,
    context: Context,
    seriesId: Int,
    contentVisibilityState: ContentVisibilityState,
) {
    if (detailExtrasCacheHit.value) return
    val resolvedTmdb = tmdbCandidateIds.value.firstOrNull()
    // Ids of zero or below count as unresolved. For example, a list starting with 0 clears the
    // entries and the loading flag without fetching.
    if (resolvedTmdb == null || resolvedTmdb <= 0) {
        tmdbRelatedSeriesEntries.value = emptyList()
        relatedSeriesLoading.value = false
        return
    }
    relatedSeriesLoading.value = true
    // The lookup runs on the IO dispatcher. Rows failing the visibility check are dropped after it
    // returns.
    val relatedRows = withContext(Dispatchers.IO) {
        resolveRelatedStreamsBlock(context, resolvedTmdb, seriesId)
    }.filter { ContentVisibilityFilter.isVisible(contentVisibilityState, it) }
    // Each stream keeps its own TMDB id as providerTmdbId. The third field is left empty.
    val entries = relatedRows.map { s ->
        PosterEntry(
            s.id,
            s.name,
            "",
            ContentType.SERIES,
            s.icon,
            year = s.year,
            overview = s.plot,
            rating = s.rating,
            genre = s.genre,
            categoryId = s.categoryId,
            providerTmdbId = s.tmdbId,
        )
    }
    // The entries are set before the flag is cleared, so an observer never sees loading finished
    // with the old list.
    tmdbRelatedSeriesEntries.value = entries
    relatedSeriesLoading.value = false
}
