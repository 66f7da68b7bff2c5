/*
 * Orders episodes by episode number ascending; a null number counts as Int.MAX_VALUE, so
 * unnumbered episodes sort last.
 */
package com.callalor.tv.erictvinstaller.iptv

class SeriesEpisodeNumberComparator : Comparator<XtreamSeriesEpisode> {
    override fun compare(a: XtreamSeriesEpisode, b: XtreamSeriesEpisode): Int =
        compareValues(a.episode ?: Int.MAX_VALUE, b.episode ?: Int.MAX_VALUE)
}
