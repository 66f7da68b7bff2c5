/*
 * Breaks thenBy's ties by episode number, ascending.
 */
package com.callalor.tv.erictvinstaller.iptv

private class EpisodeNumberComparator<T>(
    private val thenBy: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val byPrev = thenBy.compare(a, b)
        if (byPrev != 0) return byPrev
        // A missing number counts as Int.MAX_VALUE, so tied episodes numbered 3, null, 1 sort as
        // 1, 3, null.
        return compareValues(
            (a as XtreamSeriesEpisode).episode ?: Int.MAX_VALUE,
            (b as XtreamSeriesEpisode).episode ?: Int.MAX_VALUE,
        )
    }
}
