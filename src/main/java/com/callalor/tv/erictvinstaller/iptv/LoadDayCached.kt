/*
 * Returns one day's snapshot. It reads a per-day JSON cache file first and otherwise fetches and
 * parses the day document for that date.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import java.io.File

suspend fun loadDayCached(dayOffset: Int, context: Context): TvSportsFrSnapshotStore.SportDaySnapshot? {
    // Offsets outside -1..2 are clamped, so an offset of 5 reads and writes the day-2 file.
    val target = dayOffset.coerceIn(-1, 2)
    val file = File(TvSportsFrSnapshotStore.cacheDir(context), "tv_sports_day_$target.json")
    // 3 * 60 * 60 * 1000 is three hours in milliseconds.
    TvSportsFrSnapshotStore.readSnapshotCache(file, 3 * 60 * 60 * 1000L)?.let { return it }
    val document = TvSportsFrSnapshotStore.fetchDocument(context, "day", TvSportsFrSnapshotStore.parisDateKey(target)) ?: return null
    val snapshot = TvSportsFrSnapshotStore.parseDayDocument(document)
    // Empty results are not stored, so the next call fetches again.
    if (snapshot.broadcasts.isNotEmpty()) TvSportsFrSnapshotStore.writeSnapshotCache(file, snapshot)
    return snapshot
}
