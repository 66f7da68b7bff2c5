package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer
import kotlin.math.abs

private const val PROGRAM_GUIDE_REMINDER_DEFAULT_DURATION_MS = 3 * 60 * 60 * 1000L
private const val PROGRAM_GUIDE_REMINDER_MATCH_TOLERANCE_MS = 15 * 60 * 1000L
const val PROGRAM_GUIDE_REMINDER_LEAD_MS = 5 * 60 * 1000L
const val PROGRAM_GUIDE_REMINDER_MAX_REMINDERS = 64

/**
 * If endMs is null or not after startMs, the end falls back to start plus three hours; e.g. start
 * 20:00 with no end gives 23:00.
 */
fun programGuideReminderEffectiveEnd(reminder: ProgramGuideReminder): Long =
    reminder.endMs?.takeIf { it > reminder.startMs } ?: reminder.startMs + PROGRAM_GUIDE_REMINDER_DEFAULT_DURATION_MS

fun programGuideReminderIsExpired(reminder: ProgramGuideReminder, nowMs: Long): Boolean =
    nowMs >= programGuideReminderEffectiveEnd(reminder)

/**
 * Due from five minutes before start until the effective end; expired reminders are never due.
 */
fun programGuideReminderIsDue(reminder: ProgramGuideReminder, nowMs: Long): Boolean =
    !programGuideReminderIsExpired(reminder, nowMs) && nowMs >= programGuideReminderTriggerAt(reminder.startMs)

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
    if (reminder.scopeKey != scopeKey || reminder.streamId != streamId) return false
    if (reminder.startMs == startMs) return true
    // An exact start match wins even if titles differ; otherwise titles must agree after
    // lowercasing and stripping accents and punctuation, and starts must be within 15 minutes.
    return normalizeReminderTitle(reminder.programTitle) == normalizeReminderTitle(programTitle) &&
        abs(reminder.startMs - startMs) <= PROGRAM_GUIDE_REMINDER_MATCH_TOLERANCE_MS
}

/**
 * Replacing an existing reminder is always allowed, even at the 64 cap.
 */
fun programGuideReminderHasCapacity(currentSize: Int, replacingExisting: Boolean): Boolean =
    replacingExisting || currentSize < PROGRAM_GUIDE_REMINDER_MAX_REMINDERS

/**
 * For example, a 21:00 start triggers at 20:55.
 */
fun programGuideReminderTriggerAt(startMs: Long): Long =
    startMs - PROGRAM_GUIDE_REMINDER_LEAD_MS
