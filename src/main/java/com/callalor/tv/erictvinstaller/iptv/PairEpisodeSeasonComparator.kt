package com.callalor.tv.erictvinstaller.iptv

import kotlin.Pair

/**
 * Breaks thenBy's ties between Pairs by the season of each Pair's first element; a nonzero result
 * from thenBy is returned unchanged.
 */
private class PairEpisodeSeasonComparator<T>(
    private val thenBy: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val byPrev = thenBy.compare(a, b)
        if (byPrev != 0) return byPrev
        return compareValues(
            (a as Pair<*, *>).first.let { it as XtreamSeriesEpisode }.season,
            (b as Pair<*, *>).first.let { it as XtreamSeriesEpisode }.season,
        )
    }
}
