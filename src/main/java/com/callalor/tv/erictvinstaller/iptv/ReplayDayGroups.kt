/*
 * Builds the replay day list. It keeps archived programmes that have already started, buckets them
 * by local midnight in the given zone, and drops days older than the catch-up window. The days are
 * sorted newest first and labelled, with each day's programmes sorted by start time.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Regroupe les programmes rattrapables (archive présente, déjà commencés) par jour local, le jour
 * le plus récent d'abord, sur au plus [catchupDays] jours en arrière (tous quand il est inconnu).
 */
internal fun buildReplayDayGroups(
    programs: List<XtreamCatchupProgram>,
    catchupDays: Int?,
    nowMs: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault()
): List<ReplayDayGroupUi> {
    val todayStartMs = dayStartMs(nowMs, zone)
    // A null or non-positive catchupDays removes the lower bound. With 7, the bound is local
    // midnight seven days before today, so up to 8 calendar days are kept, including today.
    val oldestDayStartMs = catchupDays?.takeIf { it > 0 }?.let { shiftDays(todayStartMs, -it, zone) }
    val yesterdayStartMs = shiftDays(todayStartMs, -1, zone)
    // Formatted in the same zone as the grouping, so each label names the day its programmes were
    // bucketed into.
    val dayFormat = SimpleDateFormat("EEEE d MMMM", Locale.FRENCH).apply { timeZone = zone }
    return programs
        .filter { it.hasArchive && it.startMs <= nowMs }
        .groupBy { dayStartMs(it.startMs, zone) }
        .filterKeys { oldestDayStartMs == null || it >= oldestDayStartMs }
        .toSortedMap(reverseOrder())
        .map { (dayStart, items) ->
            val label = when (dayStart) {
                // An exact Long equality works here because the keys and these bounds all come
                // from the same midnight truncation.
                todayStartMs -> "Aujourd'hui"
                yesterdayStartMs -> "Hier"
                else -> dayFormat.format(dayStart).replaceFirstChar { it.uppercase() }
            }
            ReplayDayGroupUi(dayStartMs = dayStart, label = label, items = items.sortedBy { it.startMs })
        }
}

/**
 * Truncates to local midnight in the given zone, so programmes that start at 23:30 and 00:30 fall
 * into different days.
 */
private fun dayStartMs(atMs: Long, zone: TimeZone): Long =
    Calendar.getInstance(zone).apply {
        timeInMillis = atMs
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

private fun shiftDays(dayStartMs: Long, days: Int, zone: TimeZone): Long =
    Calendar.getInstance(zone).apply {
        timeInMillis = dayStartMs
        // Calendar arithmetic moves by calendar days while keeping local midnight, even across a
        // daylight-saving change, unlike subtracting a fixed 86,400,000 ms.
        add(Calendar.DAY_OF_MONTH, days)
    }.timeInMillis
