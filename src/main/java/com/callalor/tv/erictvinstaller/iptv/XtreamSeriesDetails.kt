/*
 * Bundles series info with episode lists grouped under Int keys, which are never checked against
 * each episode's own season.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamSeriesDetails(
    val info: XtreamSeriesInfo,
    val episodesBySeason: Map<Int, List<XtreamSeriesEpisode>>
)
