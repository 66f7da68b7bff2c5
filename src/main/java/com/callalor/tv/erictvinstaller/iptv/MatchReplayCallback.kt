/*
 * Binds match to onReplay, so calling it with an index passes that match and that index on.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
private class MatchReplayCallback(
    private val onReplay: (SportsResultsMatch, Int) -> Unit,
    private val match: SportsResultsMatch,
) : (Int) -> Unit {
    override fun invoke(index: Int) =
        onReplay(match, index)
}
