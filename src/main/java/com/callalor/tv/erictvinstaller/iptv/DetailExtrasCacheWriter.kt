/*
 * Suspend action that saves a VOD item's TMDb extras, confidence, candidate ids, related entries
 * and fallback trailers into the DetailExtrasCache singleton. The cache key is built from the
 * stream id, the context's playlist hash, and the entry's title, year and release date. Every
 * stored value is read from shared Compose state only after the delay.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Écrit les extras TMDb dans le cache après un court délai. */
internal class DetailExtrasCacheWriter(
    private val vodId: Int,
    private val context: Context,
    private val entry: PosterEntry,
    private val detailExtrasCacheHit: MutableState<Boolean>,
    private val tmdbExtras: MutableState<TmdbClient.TmdbExtras?>,
    private val tmdbCandidateIds: MutableState<List<Int>>,
    private val tmdbConfidence: MutableState<TmdbResolveConfidence>,
    private val tmdbRelatedMovieEntries: MutableState<List<PosterEntry>>,
    private val fallbackTrailerItems: MutableState<List<TmdbClient.TmdbTrailer>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing is written when detailExtrasCacheHit is set, when extras are null, or when there
        // are no candidate ids.
        if (detailExtrasCacheHit.value) return
        if (tmdbExtras.value == null) return
        if (tmdbCandidateIds.value.isEmpty()) return
        // The values are read after this 500 ms pause, so any updates made during the pause are
        // the ones cached.
        delay(500L)
        val key =
            DetailExtrasCache.keyFor(
                type = ContentType.VOD,
                streamId = vodId,
                playlistHash = DetailExtrasCache.playlistHashFor(context),
                title = entry.title,
                year = entry.year,
                releaseDate = entry.releaseDate
            )
        DetailExtrasCache.getInstance(context).put(
            key,
            DetailExtrasCache.CachedDetailExtras(
                tmdbExtras = tmdbExtras.value,
                tmdbConfidence = tmdbConfidence.value,
                candidateIds = tmdbCandidateIds.value,
                relatedItems = tmdbRelatedMovieEntries.value,
                fallbackTrailers = fallbackTrailerItems.value,
                cachedAtMs = System.currentTimeMillis()
            )
        )
    }
}
