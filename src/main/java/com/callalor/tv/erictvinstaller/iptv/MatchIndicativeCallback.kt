/*
 * Binds one match to onOpenIndicative, so callers pass only the channel list. Each call forwards
 * that match together with the given channels.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
private class MatchIndicativeCallback(
    private val onOpenIndicative: (SportsResultsMatch, List<SportsResultsChannelChoice>) -> Unit,
    private val match: SportsResultsMatch,
) : (List<SportsResultsChannelChoice>) -> Unit {
    override fun invoke(channels: List<SportsResultsChannelChoice>) =
        onOpenIndicative(match, channels)
}
