/*
 * Binds one episode to the play callback so the pair can be used as a no-argument action.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class EpisodePlayAction(
    private val onEpisodePlay: (XtreamSeriesEpisode) -> Unit,
    private val episode: XtreamSeriesEpisode
) : () -> Unit {
    override fun invoke() {
        onEpisodePlay(episode)
    }
}
