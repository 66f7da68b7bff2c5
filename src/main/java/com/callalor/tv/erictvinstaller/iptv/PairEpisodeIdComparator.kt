package com.callalor.tv.erictvinstaller.iptv

import kotlin.Pair

/**
 * Breaks thenBy's ties between Pairs by the id of each Pair's first element; that element must be
 * an XtreamSeriesEpisode or the cast throws.
 */
private class PairEpisodeIdComparator<T>(
    private val thenBy: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val byPrev = thenBy.compare(a, b)
        if (byPrev != 0) return byPrev
        return compareValues(
            (a as Pair<*, *>).first.let { it as XtreamSeriesEpisode }.id,
            (b as Pair<*, *>).first.let { it as XtreamSeriesEpisode }.id,
        )
    }
}
