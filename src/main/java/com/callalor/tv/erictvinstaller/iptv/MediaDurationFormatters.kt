/*
 * Turns free-form duration text, or a minute count, into strings shaped like "02h04min00s". Raw
 * text goes to parseMediaDurationToSeconds, which tries colon forms first. It then rewrites French
 * and English unit words to h, min and s and tries anchored patterns in a fixed order. Text that
 * no pattern recognises is returned unchanged, and blank input gives null.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale

/**
 * Durée lisible : formatée en `00h00min00s` si elle est reconnue, sinon le texte brut.
 */
internal fun formatMediaDurationExact(
    raw: String?,
): String? {
    // Null and whitespace-only input both end up blank and yield null.
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isBlank()) {
        return null
    }
    return parseMediaDurationToSeconds(trimmed)
        ?.let { totalSeconds -> formatMediaDurationExactSeconds(totalSeconds) }
        ?: trimmed
}

/** Format `02h04min00s` depuis un nombre de minutes. */
internal fun formatMediaDurationExactMinutes(minutes: Int): String? {
    // Zero or negative counts give null rather than "00h00min00s".
    if (minutes <= 0) {
        return null
    }
    return formatMediaDurationExactSeconds(minutes.toLong() * 60L)
}

private fun formatMediaDurationExactSeconds(totalSeconds: Long): String {
    // Keeps a negative total from printing minus signs in the fields.
    val safe = totalSeconds.coerceAtLeast(0L)
    val hours = safe / 3600
    val minutes = (safe % 3600) / 60
    val seconds = safe % 60
    // Fields are padded to two digits but not capped, so 125 minutes is 7500 s and prints
    // "02h05min00s", while 100 hours prints "100h00min00s".
    return String.format(Locale.FRANCE, "%02dh%02dmin%02ds", hours, minutes, seconds)
}

private fun parseMediaDurationToSeconds(raw: String): Long? {
    val value = raw.trim()
    val segmented = DURATION_COLON_REGEX.matchEntire(value)
    if (segmented != null) {
        val first = segmented.groupValues[1].toLongOrNull() ?: return null
        val second = segmented.groupValues[2].toLongOrNull() ?: return null
        val third = segmented.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }?.toLongOrNull()
        // Sans secondes : « h:mm » jusqu’à 5, sinon « mm:ss ».
        return when {
            third != null -> (first * 3600L) + (second * 60L) + third
            // "1:30" has first 1 ≤ 5 and gives 5400 s, while "45:30" is read as minutes and
            // seconds and gives 2730 s.
            first <= 5L -> (first * 3600L) + (second * 60L)
            else -> (first * 60L) + second
        }
    }
    // Longer words are replaced before their prefixes, so "hours" becomes "h" instead of "hs" and
    // "hrs" is handled before "hr".
    var normalized = value.lowercase(Locale.ROOT)
        .replace("heures", "h")
        .replace("heure", "h")
        .replace("hours", "h")
        .replace("hour", "h")
        .replace("hrs", "h")
        .replace("hr", "h")
        .replace("minutes", "min")
        .replace("minute", "min")
        .replace("mins", "min")
        .replace("seconds", "s")
        .replace("secondes", "s")
        .replace("seconde", "s")
        .replace("secs", "s")
        .replace("sec", "s")
    // Puts a space after a unit that runs straight into a digit, so "1h30" becomes "1h 30" and
    // "2min30s" becomes "2min 30s".
    normalized = DURATION_HSPACE_REGEX.replace(normalized, "$1h $2")
    normalized = DURATION_MINSPACE_REGEX.replace(normalized, "$1min $2")
    normalized = DURATION_SSPACE_REGEX.replace(normalized, "$1s $2")
    normalized = DURATION_WHITESPACE_REGEX.replace(normalized, " ").trim()

    // Every group is optional, so this also matches an all-zero text such as "0h"; the check below
    // sends such a match on to the later patterns.
    val hms = DURATION_HMS_REGEX.matchEntire(normalized)
    if (hms != null) {
        val hours = hms.groupValues[1].takeIf { it.isNotBlank() }?.toLongOrNull() ?: 0L
        val minutes = hms.groupValues[2].takeIf { it.isNotBlank() }?.toLongOrNull() ?: 0L
        val seconds = hms.groupValues[3].takeIf { it.isNotBlank() }?.toLongOrNull() ?: 0L
        if (hours > 0 || minutes > 0 || seconds > 0) {
            return (hours * 3600L) + (minutes * 60L) + seconds
        }
    }

    // Handles minutes written without a unit after hours, so "1h 30" gives 5400 s.
    val compactHms = DURATION_HMS_COMPACT_REGEX.matchEntire(normalized)
    if (compactHms != null) {
        val hours = compactHms.groupValues[1].toLongOrNull() ?: return null
        val minutes = compactHms.groupValues[2].toLongOrNull() ?: return null
        val seconds = compactHms.groupValues[3].takeIf { it.isNotBlank() }?.toLongOrNull() ?: 0L
        return (hours * 3600L) + (minutes * 60L) + seconds
    }

    val compactMs = DURATION_MS_COMPACT_REGEX.matchEntire(normalized)
    if (compactMs != null) {
        val minutes = compactMs.groupValues[1].toLongOrNull() ?: return null
        val seconds = compactMs.groupValues[2].toLongOrNull() ?: return null
        return (minutes * 60L) + seconds
    }

    // These single-unit forms are reached after the earlier match rejected a zero value, so "0h"
    // ends here and gives 0.
    val hourOnly = DURATION_H_ONLY_REGEX.matchEntire(normalized)
    if (hourOnly != null) {
        val hours = hourOnly.groupValues[1].toLongOrNull() ?: return null
        return hours * 3600L
    }
    val minuteOnly = DURATION_MIN_ONLY_REGEX.matchEntire(normalized)
    if (minuteOnly != null) {
        val minutes = minuteOnly.groupValues[1].toLongOrNull() ?: return null
        return minutes * 60L
    }
    val secondOnly = DURATION_S_ONLY_REGEX.matchEntire(normalized)
    if (secondOnly != null) {
        return secondOnly.groupValues[1].toLongOrNull()
    }
    // Dernier recours : nombre nu → on suppose des minutes.
    normalized.toLongOrNull()?.let { bare -> return bare * 60L }
    // The caller then shows the trimmed text as given.
    return null
}

private val DURATION_COLON_REGEX = Regex("""^(\d{1,3}):(\d{1,2})(?::(\d{1,2}))?$""")
private val DURATION_HSPACE_REGEX = Regex("""(\d)h(\d)""")
private val DURATION_MINSPACE_REGEX = Regex("""(\d)min(\d)""")
private val DURATION_SSPACE_REGEX = Regex("""(\d)s(\d)""")
private val DURATION_WHITESPACE_REGEX = Regex("""\s+""")
/**
 * "1h 30min" gives 1, 30 and an empty third group, so 5400 s.
 */
private val DURATION_HMS_REGEX = Regex("""^(?:(\d+)\s*h)?\s*(?:(\d+)\s*min)?\s*(?:(\d+)\s*s)?$""")
private val DURATION_HMS_COMPACT_REGEX = Regex("""^(\d+)\s*h\s*(\d{1,2})(?:\s*(\d{1,2})\s*s)?$""")
private val DURATION_MS_COMPACT_REGEX = Regex("""^(\d+)\s*min\s*(\d{1,2})\s*s$""")
private val DURATION_H_ONLY_REGEX = Regex("""^(\d+)\s*h$""")
private val DURATION_MIN_ONLY_REGEX = Regex("""^(\d+)\s*min$""")
private val DURATION_S_ONLY_REGEX = Regex("""^(\d+)\s*s$""")
