/*
 * Breaks thenBy's ties between Pairs by the episode number of each Pair's first element,
 * ascending.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.Pair

private class PairEpisodeNumberComparator<T>(
    private val thenBy: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val byPrev = thenBy.compare(a, b)
        if (byPrev != 0) return byPrev
        // A missing number counts as 0, so among tied pairs it sorts before episode 1.
        return compareValues(
            (a as Pair<*, *>).first.let { it as XtreamSeriesEpisode }.episode ?: 0,
            (b as Pair<*, *>).first.let { it as XtreamSeriesEpisode }.episode ?: 0,
        )
    }
}
