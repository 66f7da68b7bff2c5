package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load Fallback Trailers Block — charge les trailers TMDB de secours.
 */
suspend fun loadFallbackTrailersBlock(
    detailExtrasCacheHit: MutableState<Boolean>,
    tmdbExtras: MutableState<TmdbClient.TmdbExtras?>,
    tmdbCandidateIds: MutableState<List<Int>>,
    fallbackTrailerItems: MutableState<List<TmdbClient.TmdbTrailer>>,
) {
    // On a cache hit the trailer list is left untouched.
    if (detailExtrasCacheHit.value) return
    val extras = tmdbExtras.value
    // Either a single key or a non-empty key list counts as having a trailer.
    val hasTrailer = !extras?.trailerYoutubeKey.isNullOrBlank() || !extras?.trailerYoutubeKeys.orEmpty().isEmpty()
    // Only the first candidate is tried, and an id of zero or below counts as none.
    val resolvedTmdb = tmdbCandidateIds.value.firstOrNull()?.takeIf { it > 0 }
    // Les trailers de secours ne servent que si les extras n'en fournissent aucun.
    if (hasTrailer || resolvedTmdb == null) {
        fallbackTrailerItems.value = emptyList()
        return
    }
    fallbackTrailerItems.value = withContext(Dispatchers.IO) { fetchSeriesTrailersBlock(resolvedTmdb) }
}
