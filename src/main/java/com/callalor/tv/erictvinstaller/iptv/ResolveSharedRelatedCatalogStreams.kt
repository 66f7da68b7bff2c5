/*
 * Lists catalogue streams for works that TMDB relates to a seed film or series. It fetches up to
 * 40 related hits in French, then reads active streams of the active profile's database by
 * provider TMDB id. It picks one stream per work using the hits' years, keeps TMDB's order,
 * excludes the current stream, and stops at the limit.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.coroutineScope

/**
 * The catalogue films similar to TMDB work [seedTmdbId] (TMDB recommendations, then similar works),
 * one stream per work ([RelatedWorkStreamPolicy.bestStreamPerWork]), in TMDB's order, without [vodId].
 */
internal suspend fun resolveSharedMovieRelatedCatalogStreams(context: Context, seedTmdbId: Int, vodId: Int, resultLimit: Int): List<StreamEntity> =
    resolveSharedRelatedCatalogStreams(context, ContentType.VOD, seedTmdbId, vodId, resultLimit)

/** The catalogue series similar to TMDB series [seedTmdbTvId], as for the films. */
internal suspend fun resolveSharedSeriesRelatedCatalogStreams(context: Context, seedTmdbTvId: Int, seriesId: Int, resultLimit: Int): List<StreamEntity> =
    resolveSharedRelatedCatalogStreams(context, ContentType.SERIES, seedTmdbTvId, seriesId, resultLimit)

private suspend fun resolveSharedRelatedCatalogStreams(context: Context, type: ContentType, seedTmdbId: Int, streamId: Int, resultLimit: Int): List<StreamEntity> {
    // The coroutine scope wraps only the TMDB fetch, and the database work below runs after it
    // returns.
    val hits = coroutineScope {
        if (type == ContentType.VOD) fetchRelatedMovieHits("YOUR_TMDB_API_KEY", seedTmdbId, 40, "fr-FR")
        else fetchRelatedTvHits("YOUR_TMDB_API_KEY", seedTmdbId, 40, "fr-FR")
    }
    // No hits means no database access at all.
    if (hits.isEmpty()) return emptyList()
    // The database is chosen by the active profile id stored in the app preferences.
    val dao = AppDatabase.get(
        context,
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).getString("xtream_active_profile_id", null),
    ).iptvDao()
    // A failing query becomes an empty list, which leads to an empty result.
    val rows = runCatching { dao.getActiveStreamMatchRowsByProviderTmdbIds(type.name, hits.map { it.id }) }.getOrDefault(emptyList())
    // Only hits with a parsable year appear here, so works without a year go to the policy with no
    // year entry.
    val years = hits.mapNotNull { hit -> TitleNormalizer.parseYear(hit.year)?.let { hit.id to it } }.toMap()
    val best = RelatedWorkStreamPolicy.bestStreamPerWork(rows, years)
    // Keeps TMDB order, drops the current stream and duplicates, then caps the list. With limit 3,
    // picks [12, 5, 12, 9, 4] and current stream 5, the result is [12, 9, 4].
    val ids = hits.mapNotNull { best[it.id] }.filter { it != streamId }.distinct().take(resultLimit)
    // A failing lookup yields no streams, and the map allows reordering by id.
    val streams = runCatching { dao.getStreamsByIds(type.name, ids) }.getOrDefault(emptyList()).associateBy { it.id }
    // Restores the order of ids and skips any id whose row was not returned.
    return ids.mapNotNull { streams[it] }
}
