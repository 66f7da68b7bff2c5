/*
 * Holds the result of a TMDB title search: the hit, its confidence, its score and whether it was
 * ambiguous.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class TmdbResolveOutcome(
    val hit: TmdbClient.TmdbSearchHit? = null,
    val confidence: TmdbResolveConfidence = TmdbResolveConfidence.NONE,
    val score: Int? = null,
    val ambiguous: Boolean = false,
)
