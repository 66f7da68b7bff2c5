/*
 * Toggles a reminder for a sports match: it builds a reminder from the match and the stream, then
 * cancels it if the preferences store already holds it, or schedules it if not.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import android.util.Log

// Rappels : bascule entre poser et annuler selon que le rappel existe déjà.
internal class ReminderToggle(
    private val reminderScopeKey: String,
    private val prefs: SharedPreferences,
) : (SportsResultsMatch, Int) -> Unit {
    override fun invoke(match: SportsResultsMatch, streamId: Int) {
        // A match without a start time or with a blank channel name is ignored, and no reminder is
        // set or cancelled.
        val startMs = match.startMs ?: return
        val channelName = match.channelName.takeIf { it.isNotBlank() } ?: return
        // Durée supposée d'un match : 3 heures.
        val reminder = ProgramGuideReminder(
            reminderScopeKey,
            streamId,
            channelName,
            match.title.takeIf { it.isNotBlank() } ?: match.home.name,
            startMs,
            startMs + 10_800_000L,
        )
        // Which branch runs depends on what the store already holds, so the same call both sets
        // and clears a reminder.
        if (ProgramGuideReminderStore.contains(prefs, reminder)) {
            ProgramGuideReminderStore.cancel(prefs, reminder)
            Log.i("EricTV.SportGuide", "rappel: ANNULE ${match.title} @${startMs}")
        } else {
            ProgramGuideReminderStore.schedule(prefs, reminder)
            Log.i("EricTV.SportGuide", "rappel: POSE ${match.title} @$startMs stream=$streamId")
        }
    }
}
