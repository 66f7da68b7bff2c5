/*
 * Ranks TmdbTrailer elements by TmdbClient.youtubeTrailerScore; any other element type fails the
 * cast.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Orders trailers by descending score.
 */
private class PickYoutubeTrailersComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val left = a as TmdbClient.TmdbTrailer
        val right = b as TmdbClient.TmdbTrailer
        val pa = TmdbClient.youtubeTrailerScore(left)
        val pb = TmdbClient.youtubeTrailerScore(right)
        // Swapping the arguments puts a trailer scoring 5 ahead of one scoring 3.
        return compareValues(pb, pa)
    }
}
