/*
 * Gives the lazy list the same content type, "episode_card", for every index.
 */
package com.callalor.tv.erictvinstaller.iptv

private class EpisodeContentType(private val items: List<XtreamSeriesEpisode>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val episode = items[index]
        return "episode_card"
    }
}
