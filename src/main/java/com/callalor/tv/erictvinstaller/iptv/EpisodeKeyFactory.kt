/*
 * Maps a lazy-list index to a key built from the index and its episode.
 */
package com.callalor.tv.erictvinstaller.iptv

private class EpisodeKeyFactory(
    private val key: (Int, XtreamSeriesEpisode) -> Any,
    private val items: List<XtreamSeriesEpisode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
