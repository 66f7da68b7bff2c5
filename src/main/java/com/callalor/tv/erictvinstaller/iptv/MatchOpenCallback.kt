/*
 * Fixes match as the argument to open, which gives a callback with no arguments.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
private class MatchOpenCallback(
    private val open: (SportsResultsMatch) -> Unit,
    private val match: SportsResultsMatch,
) : () -> Unit {
    override fun invoke() =
        open(match)
}
