/*
 * Orders replay artwork by TMDB score, highest first, by comparing b's score before a's.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ReplayArtworkScoreComparator : Comparator<ReplayArtworkUi> {
    override fun compare(a: ReplayArtworkUi, b: ReplayArtworkUi) =
        compareValues(replayArtworkTmdbScore(b), replayArtworkTmdbScore(a))
}
