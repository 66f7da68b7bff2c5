/*
 * Stores the series detail extras held in Compose state in DetailExtrasCache, unless the cache-hit
 * flag is set or the TMDB extras or candidate ids are still missing. After a half-second wait it
 * builds a key from the series id, playlist hash, provider title, year and ids, and the catalog
 * entry's title, year and release date.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Cache Detail Extras Block — met en cache les extras TMDB de la série.
 */
internal suspend fun cacheDetailExtrasBlock(
    seriesId: Int,
    context: Context,
    details: XtreamSeriesDetails,
    catalogEntry: PosterEntry?,
    detailExtrasCacheHit: MutableState<Boolean>,
    tmdbExtras: MutableState<TmdbClient.TmdbExtras?>,
    tmdbCandidateIds: MutableState<List<Int>>,
    tmdbConfidence: MutableState<TmdbResolveConfidence>,
    tmdbRelatedSeriesEntries: MutableState<List<PosterEntry>>,
    fallbackTrailerItems: MutableState<List<TmdbClient.TmdbTrailer>>,
) {
    if (detailExtrasCacheHit.value) return
    // Writing stops here until both the extras and at least one candidate id exist.
    if (tmdbExtras.value == null || tmdbCandidateIds.value.isEmpty()) return

    // This wait can be cancelled, and a cancelled wait writes nothing. Later state changes are
    // still picked up, because the values are read only after it.
    delay(500)
    val xtreamTmdbId = details.info.tmdbId
    val skCache = DetailExtrasCache.keyFor(
        ContentType.SERIES,
        seriesId,
        DetailExtrasCache.playlistHashFor(context),
        details.info.title,
        details.info.year,
        xtreamTmdbId?.toString(),
        details.info.imdbId,
        catalogEntry?.title,
        catalogEntry?.year,
        catalogEntry?.releaseDate,
    )
    // The current state values are stored together with the time of writing.
    DetailExtrasCache.getInstance(context).put(
        skCache,
        DetailExtrasCache.CachedDetailExtras(
            tmdbExtras.value,
            tmdbConfidence.value,
            tmdbCandidateIds.value,
            tmdbRelatedSeriesEntries.value,
            fallbackTrailerItems.value,
            System.currentTimeMillis(),
        ),
    )
}
