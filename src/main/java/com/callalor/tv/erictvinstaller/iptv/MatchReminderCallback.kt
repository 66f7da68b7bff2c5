/*
 * Binds match to onToggleReminder, so the callback takes only the Int index and forwards both
 * values.
 */
package com.callalor.tv.erictvinstaller.iptv

@Suppress("UNCHECKED_CAST")
private class MatchReminderCallback(
    private val onToggleReminder: (SportsResultsMatch, Int) -> Unit,
    private val match: SportsResultsMatch,
) : (Int) -> Unit {
    override fun invoke(index: Int) =
        onToggleReminder(match, index)
}
