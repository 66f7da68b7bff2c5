package com.callalor.tv.erictvinstaller.iptv

/**
 * Orders XtreamSeriesEpisode values by season, ascending, with nothing before it, and throws on
 * any other type.
 */
private class EpisodeSeasonComparator<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int = compareValues((a as XtreamSeriesEpisode).season, (b as XtreamSeriesEpisode).season)
}
