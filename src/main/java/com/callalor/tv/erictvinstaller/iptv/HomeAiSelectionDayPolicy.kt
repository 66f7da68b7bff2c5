/*
 * Decides, by calendar day in the Europe/Paris zone, whether stored selection data is current and
 * when to fetch again. dayKey turns an instant into a Paris date string, which isCurrent and
 * shouldFetch compare per scope; nextDayDelayMs gives the wait until the next Paris midnight.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object HomeAiSelectionDayPolicy {
    /**
     * A same-day success for the scope blocks non-forced fetches for fifteen minutes.
     */
    const val FETCH_MIN_INTERVAL_MS = 15 * 60_000L
    /**
     * Minimum gap between same-day attempts for one scope, even when forced.
     */
    const val FAILED_RETRY_INTERVAL_MS = 60_000L

    fun dayKey(nowMs: Long = System.currentTimeMillis()): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = TimeZone.getTimeZone("Europe/Paris")
        format.isLenient = false
        return format.format(Date(nowMs))
    }

    fun isCurrent(
        dateParis: String?,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        // Null gives false, and surrounding whitespace is ignored.
        return dateParis?.trim() == dayKey(nowMs)
    }

    fun nextDayDelayMs(nowMs: Long = System.currentTimeMillis()): Long {
        val nextMidnight = Calendar.getInstance(
            TimeZone.getTimeZone("Europe/Paris"),
            Locale.US
        ).apply {
            timeInMillis = nowMs
            // Adding a day before zeroing the time keeps the result right on daylight-saving days
            // that are not 24 hours long.
            add(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return (nextMidnight.timeInMillis - nowMs).coerceAtLeast(1L)
    }

    fun shouldFetch(
        nowMs: Long,
        scope: String,
        lastSuccessMs: Long,
        lastSuccessScope: String?,
        lastAttemptMs: Long,
        lastAttemptScope: String?,
        forceFetch: Boolean = false
    ): Boolean {
        // A blank scope never fetches.
        if (scope.isBlank()) return false

        val currentDay = dayKey(nowMs)
        val hasFreshSuccess = lastSuccessScope == scope &&
                lastSuccessMs > 0L &&
                lastSuccessMs <= nowMs &&
                dayKey(lastSuccessMs) == currentDay
        if (!forceFetch && hasFreshSuccess && nowMs - lastSuccessMs < FETCH_MIN_INTERVAL_MS) {
            return false
        }

        val hasFreshAttempt = lastAttemptScope == scope &&
                lastAttemptMs > 0L &&
                lastAttemptMs <= nowMs &&
                dayKey(lastAttemptMs) == currentDay
        // Example: an attempt at 10:00:30 blocks a fetch at 10:01:00 but allows one at 10:01:30.
        return !hasFreshAttempt || nowMs - lastAttemptMs >= FAILED_RETRY_INTERVAL_MS
    }
}
