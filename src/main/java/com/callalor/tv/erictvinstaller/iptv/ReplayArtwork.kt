/*
 * Finds poster art for a catch-up programme. It first checks an in-memory cache keyed by the
 * programme's normalised title, then searches TMDB films and series and keeps only exact title
 * matches. The matches are ranked by ReplayArtworkScoreComparator, and the channel icon is used
 * when nothing matches. The mutex is declared here for callers, but resolveReplayArtwork does not
 * lock it itself.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ln
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Une résolution d'artwork replay à la fois ([resolveReplayArtworkLocked]). */
internal val replayArtworkResolveMutex = Mutex()

/**
 * Keyed by normalised title, not by playback key, so the same title on two channels shares one
 * entry. The map lives for the process and has no size bound.
 */
private val replayArtworkCache = ConcurrentHashMap<String, ReplayArtworkCacheEntry>()
/**
 * 7 × 24 × 3,600,000 = 604,800,000 ms, one week, applies to every entry whose kind is not
 * FALLBACK.
 */
private const val REPLAY_ARTWORK_FOUND_TTL_MS = 7 * 24 * 3_600_000L
/**
 * One hour for fallback entries, so a title that found nothing is searched again much sooner than
 * a found one.
 */
private const val REPLAY_ARTWORK_FALLBACK_TTL_MS = 3_600_000L

/** Note TMDB d'un artwork : la moyenne des votes pondérée par leur nombre, plus la popularité. */
internal fun replayArtworkTmdbScore(artwork: ReplayArtworkUi): Double =
    (artwork.tmdbVoteAverage ?: 0.0) * ln(1.0 + (artwork.tmdbVoteCount ?: 0).coerceAtLeast(0)) +
        ln(1.0 + (artwork.tmdbPopularity ?: 0.0).coerceAtLeast(0.0))

/**
 * L'artwork d'un programme rattrapable : parmi les films et séries TMDB dont le titre (ou le titre
 * original) est celui du programme, celui que [ReplayArtworkScoreComparator] classe premier ; sinon
 * le logo de la chaîne. Gardé en mémoire par titre.
 */
internal suspend fun resolveReplayArtwork(
    prefs: SharedPreferences,
    tmdbApiKey: String,
    channel: XtreamStream,
    program: XtreamCatchupProgram,
): ReplayArtworkUi {
    // The normalised title is both the cache key and the criterion that TMDB hits must equal.
    val normalizedTitle = TitleNormalizer.literalKey(program.title)
    // Per channel and programme, so the returned value carries the caller's key even when the
    // cache entry was filled from another channel.
    val cacheKey = buildReplayPlaybackKey(channel.id, program)
    val now = System.currentTimeMillis()
    // The TTL depends on the stored kind. For example, a fallback entry written 2 hours ago is
    // 7,200,000 ms old, which is at least 3,600,000, so it is ignored and the title is searched
    // again.
    replayArtworkCache[normalizedTitle]?.takeIf { now - it.updatedAtMs < if (it.kind == ReplayArtworkKind.FALLBACK) REPLAY_ARTWORK_FALLBACK_TTL_MS else REPLAY_ARTWORK_FOUND_TTL_MS }?.let {
        // For a fallback entry, the poster is rebuilt from the current channel's icon, because the
        // stored poster is the icon of whichever channel filled the entry.
        return ReplayArtworkUi(cacheKey, it.normalizedTitle, if (it.kind == ReplayArtworkKind.FALLBACK) channel.icon else it.posterUrl, it.backdropUrl, it.matchedTitle, it.overview, it.yearLabel, it.kind, it.sourceLabel, it.tmdbVoteAverage, it.tmdbVoteCount, it.tmdbPopularity)
    }
    // A blank normalised title skips the network entirely. Otherwise up to 10 film hits and then
    // up to 10 series hits are fetched on the IO dispatcher.
    val hits = if (normalizedTitle.isBlank()) emptyList() else withContext(Dispatchers.IO) {
        TmdbClient.searchMovieHits(tmdbApiKey, program.title, 10) + TmdbClient.searchTvHits(tmdbApiKey, program.title, 10)
    }
    // Keeps a hit when its title or original title normalises to the programme's key. A media type
    // of "tv" becomes SERIES and anything else becomes MOVIE, and the comparator's first element
    // wins.
    val best = hits
        .filter { hit -> TitleNormalizer.literalKey(hit.title) == normalizedTitle || hit.originalTitle?.let { TitleNormalizer.literalKey(it) } == normalizedTitle }
        .map { hit ->
            ReplayArtworkUi(
                cacheKey = cacheKey, normalizedTitle = normalizedTitle, posterUrl = hit.posterUrl, backdropUrl = hit.backdropUrl,
                matchedTitle = hit.title, overview = hit.overview, yearLabel = hit.year,
                kind = if (hit.mediaType == "tv") ReplayArtworkKind.SERIES else ReplayArtworkKind.MOVIE, sourceLabel = "TMDB",
                tmdbVoteAverage = hit.voteAverage, tmdbVoteCount = hit.voteCount, tmdbPopularity = hit.popularity,
            )
        }
        .sortedWith(ReplayArtworkScoreComparator())
        .firstOrNull()
    // With no matching hit, the poster is the channel icon and every other field keeps its
    // constructor default.
    val artwork = best ?: ReplayArtworkUi(cacheKey, normalizedTitle, posterUrl = channel.icon)
    // Found and fallback results are both cached, stamped with the time read before the search, so
    // the TTL counts from the start of the request.
    replayArtworkCache[normalizedTitle] = ReplayArtworkCacheEntry(
        now, normalizedTitle, artwork.posterUrl, artwork.backdropUrl, artwork.matchedTitle, artwork.overview, artwork.yearLabel,
        artwork.kind, artwork.sourceLabel, artwork.tmdbVoteAverage, artwork.tmdbVoteCount, artwork.tmdbPopularity,
    )
    return artwork
}
