/*
 * Breaks thenBy's ties by episode id in ascending order; any nonzero result from thenBy is
 * returned unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

private class EpisodeIdComparator<T>(
    private val thenBy: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val byPrev = thenBy.compare(a, b)
        if (byPrev != 0) return byPrev
        return compareValues((a as XtreamSeriesEpisode).id, (b as XtreamSeriesEpisode).id)
    }
}
