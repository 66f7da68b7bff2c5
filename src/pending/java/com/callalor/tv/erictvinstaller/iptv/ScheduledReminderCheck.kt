/*
 * Reports whether a reminder is already scheduled for an upcoming match on a channel. It returns
 * null when the match has no start time or has already started.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ScheduledReminderCheck(
    private val activeReminders: List<ProgramGuideReminder>,
    private val reminderScopeKey: String
) : (SportsResultsMatch, Int) -> Boolean? {

    override fun invoke(match: SportsResultsMatch, channelId: Int): Boolean? {
        val startMs = match.startMs ?: return null
        if (startMs <= System.currentTimeMillis()) return null

        // A blank match title falls back to the home side's name.
        return programGuideReminderCardIsScheduled(
            reminders = activeReminders,
            scopeKey = reminderScopeKey,
            channelId = channelId,
            title = match.title.ifBlank { match.home.name },
            startMs = startMs

        )
    }

}
