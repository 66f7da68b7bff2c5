/*
 * Compares with thisThenBy first and falls back to title only on a tie, so two episodes numbered 3
 * are ordered by title.
 */
package com.callalor.tv.erictvinstaller.iptv

class SeriesEpisodeTitleComparator(
    private val thisThenBy: Comparator<XtreamSeriesEpisode>
) : Comparator<XtreamSeriesEpisode> {
    override fun compare(a: XtreamSeriesEpisode, b: XtreamSeriesEpisode): Int {
        val primary = thisThenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.title, b.title)
    }
}
