/*
 * Keeps programme-guide reminders in SharedPreferences as one JSON array and supplies the timing
 * and matching rules for them. A reminder becomes due five minutes before its start and expires at
 * its end, or three hours after its start when no usable end is stored. Two reminders match when
 * their scope and stream agree and either their starts are equal or their normalised titles agree
 * within fifteen minutes. Every write reloads the stored list, filters out expired entries, edits
 * it and rewrites the whole array.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer
import kotlin.math.abs

/**
 * Used when a reminder has no usable end: 3 × 60 × 60 × 1000 = 10,800,000 ms.
 */
private const val PROGRAM_GUIDE_REMINDER_DEFAULT_DURATION_MS = 3 * 60 * 60 * 1000L
private const val PROGRAM_GUIDE_REMINDER_MATCH_TOLERANCE_MS = 15 * 60 * 1000L
const val PROGRAM_GUIDE_REMINDER_LEAD_MS = 5 * 60 * 1000L
const val PROGRAM_GUIDE_REMINDER_MAX_REMINDERS = 64

/**
 * An end at or before the start counts as missing. For example, a start of 20:00 with a null end,
 * or an end equal to the start, gives an effective end of 23:00.
 */
fun programGuideReminderEffectiveEnd(reminder: ProgramGuideReminder): Long =
    reminder.endMs?.takeIf { it > reminder.startMs } ?: reminder.startMs + PROGRAM_GUIDE_REMINDER_DEFAULT_DURATION_MS

/**
 * The comparison is inclusive, so a reminder whose effective end equals now already counts as
 * expired.
 */
fun programGuideReminderIsExpired(reminder: ProgramGuideReminder, nowMs: Long): Boolean =
    nowMs >= programGuideReminderEffectiveEnd(reminder)

/**
 * Due from five minutes before the start until the effective end. For example, a 20:00 programme
 * is due from 19:55 and stops being due at its end.
 */
fun programGuideReminderIsDue(reminder: ProgramGuideReminder, nowMs: Long): Boolean =
    !programGuideReminderIsExpired(reminder, nowMs) && nowMs >= programGuideReminderTriggerAt(reminder.startMs)

/**
 * Lowercases the text and splits accents off letters, then drops the accent marks. Each run of
 * characters other than a-z and 0-9 becomes one space. For example, "  Élan-Vital! " becomes "elan
 * vital".
 */
private fun normalizeReminderTitle(value: String): String =
    Normalizer.normalize(value.trim().lowercase(), Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .replace("[^a-z0-9]+".toRegex(), " ")
        .trim()

fun programGuideReminderMatches(
    reminder: ProgramGuideReminder,
    scopeKey: String,
    streamId: Int,
    programTitle: String,
    startMs: Long,
): Boolean {
    // The scope and the channel must be equal exactly; titles are never compared across channels.
    if (reminder.scopeKey != scopeKey || reminder.streamId != streamId) return false
    // An exact start match is enough on its own, so a retitled programme in the same slot still
    // matches.
    if (reminder.startMs == startMs) return true
    // The bound is inclusive: starts of 20:00 and 20:15 match with equal titles, while 20:00 and
    // 20:16 do not.
    return normalizeReminderTitle(reminder.programTitle) == normalizeReminderTitle(programTitle) &&
        abs(reminder.startMs - startMs) <= PROGRAM_GUIDE_REMINDER_MATCH_TOLERANCE_MS
}

/**
 * Replacing does not grow the list, so it is always allowed. Otherwise 63 stored entries still
 * accept one more, and 64 refuse it.
 */
fun programGuideReminderHasCapacity(currentSize: Int, replacingExisting: Boolean): Boolean =
    replacingExisting || currentSize < PROGRAM_GUIDE_REMINDER_MAX_REMINDERS

/**
 * The result is not clamped, so it can lie in the past for a programme that has already started.
 */
fun programGuideReminderTriggerAt(startMs: Long): Long =
    startMs - PROGRAM_GUIDE_REMINDER_LEAD_MS

/** True when a reminder of [reminders] matches this card (same scope and channel, same programme). */
fun programGuideReminderCardIsScheduled(
    activeProgramReminders: List<ProgramGuideReminder>,
    reminderScopeKey: String,
    channelId: Int,
    title: String,
    startMs: Long,
): Boolean = activeProgramReminders.any { programGuideReminderMatches(it, reminderScopeKey, channelId, title, startMs) }

/**
 * The programme-guide reminders, kept in the preferences as a JSON list (`program_guide_reminders_v1`);
 * expired ones are dropped when read, at most [PROGRAM_GUIDE_REMINDER_MAX_REMINDERS] are kept.
 */
object ProgramGuideReminderStore {
    private const val KEY = "program_guide_reminders_v1"

    /**
     * A null prefs object, a missing key or text that does not parse as JSON all give an empty
     * list. Array items that are not objects are skipped, and missing fields fall back to the opt
     * defaults.
     */
    fun load(prefs: android.content.SharedPreferences?, nowMs: Long = System.currentTimeMillis()): List<ProgramGuideReminder> {
        val raw = prefs?.getString(KEY, null) ?: return emptyList()
        val arr = runCatching { org.json.JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ProgramGuideReminder(
                o.optString("scopeKey"), o.optInt("streamId"), o.optString("channelName"), o.optString("programTitle"),
                o.optLong("startMs"), if (o.has("endMs")) o.optLong("endMs") else null,
            )
        }.filterNot { programGuideReminderIsExpired(it, nowMs) }
    }

    private fun save(prefs: android.content.SharedPreferences, reminders: List<ProgramGuideReminder>) {
        val arr = org.json.JSONArray()
        reminders.forEach { r ->
            arr.put(
                org.json.JSONObject().put("scopeKey", r.scopeKey).put("streamId", r.streamId).put("channelName", r.channelName)
                    .put("programTitle", r.programTitle).put("startMs", r.startMs).apply { r.endMs?.let { put("endMs", it) } }
            )
        }
        // The list is always rewritten in full, so each save replaces the whole stored array.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Uses the fuzzy rules of programGuideReminderMatches, with other taken as the programme being
     * looked for.
     */
    private fun ProgramGuideReminder.matches(other: ProgramGuideReminder) =
        programGuideReminderMatches(this, other.scopeKey, other.streamId, other.programTitle, other.startMs)

    fun contains(prefs: android.content.SharedPreferences?, reminder: ProgramGuideReminder): Boolean =
        load(prefs).any { it.matches(reminder) }

    /** Sets [reminder] (replacing the one for the same programme); false when the list is full. */
    fun schedule(prefs: android.content.SharedPreferences, reminder: ProgramGuideReminder): Boolean {
        val current = load(prefs)
        val others = current.filterNot { it.matches(reminder) }
        // When at least one entry matches, the request counts as a replacement and passes even at
        // 64. For example, 64 stored with one match leaves 63 others, and 64 are saved. With no
        // match at 64, the call returns false and nothing is written.
        if (!programGuideReminderHasCapacity(current.size, others.size < current.size)) return false
        // Every matching entry has already been removed, so at most one entry is kept for this
        // programme, and the list stays ordered by start time.
        save(prefs, (others + reminder).sortedBy { it.startMs })
        return true
    }

    /** Cancels the reminder set for the same programme as [reminder]. */
    fun cancel(prefs: android.content.SharedPreferences, reminder: ProgramGuideReminder) {
        // Drops every entry that fuzzily matches, not only an identical one.
        save(prefs, load(prefs).filterNot { it.matches(reminder) })
    }

    /** The reminder of [scopeKey] due first (by trigger time, then channel), or null. */
    fun nextForScope(prefs: android.content.SharedPreferences?, scopeKey: String): ProgramGuideReminder? =
        load(prefs).filter { it.scopeKey == scopeKey }.minWithOrNull(NextForScopeStreamIdComparator(NextForScopeTriggerAtComparator()))

    /** Drops [reminder] once it has been handled (opened, or its channel is gone). */
    fun remove(prefs: android.content.SharedPreferences?, reminder: ProgramGuideReminder) {
        if (prefs == null) return
        // Uses == instead of the fuzzy match, so only an entry equal to reminder is dropped.
        save(prefs, load(prefs).filterNot { it == reminder })
    }
}
