/*
 * Returns events ordered for display, taken from a six-hour cache file or from a fresh "events"
 * document fetched without a date key.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import java.io.File

suspend fun loadEventsCached(context: Context): List<TvSportsFrSnapshotStore.SportBroadcast>? {
    val file = File(TvSportsFrSnapshotStore.cacheDir(context), "tv_sports_events.json")
    val nowMs = System.currentTimeMillis()
    // Cached broadcasts are ordered again with the current time on every read, because the stored
    // order was computed earlier.
    TvSportsFrSnapshotStore.readSnapshotCache(file, 6 * 60 * 60 * 1000L)?.let { return TvSportsFrSnapshotStore.orderEventsForDisplay(it.broadcasts, nowMs) }
    val document = TvSportsFrSnapshotStore.fetchDocument(context, "events", null) ?: return null
    val snapshot = TvSportsFrSnapshotStore.parseDayDocument(document)
    val visible = TvSportsFrSnapshotStore.orderEventsForDisplay(snapshot.broadcasts, nowMs)
    // Only the ordered list is stored, with an empty first list. Nothing is written when that list
    // is empty.
    if (visible.isNotEmpty()) TvSportsFrSnapshotStore.writeSnapshotCache(file, TvSportsFrSnapshotStore.SportDaySnapshot(emptyList(), visible))
    return visible
}
