/*
 * Fixes match as the argument to onPlayResume, which gives a callback with no arguments that
 * forwards it.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
private class MatchPlayResumeCallback(
    private val onPlayResume: (SportsResultsMatch) -> Unit,
    private val match: SportsResultsMatch,
) : () -> Unit {
    override fun invoke() =
        onPlayResume(match)
}
