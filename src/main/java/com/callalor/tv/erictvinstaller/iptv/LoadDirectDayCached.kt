/*
 * Builds a day snapshot that holds only the broadcasts chosen by directBroadcastsForDay, with its
 * own cache file. A cached copy is returned first. Otherwise loadDay supplies the full day, which
 * is then filtered and stored when non-empty.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import java.io.File
import java.util.concurrent.CancellationException

suspend fun loadDirectDayCached(dayOffset: Int, context: Context): TvSportsFrSnapshotStore.SportDaySnapshot? {
    val target = dayOffset.coerceIn(-1, 2)
    val file = File(TvSportsFrSnapshotStore.cacheDir(context), TvSportsFrSnapshotStore.directCacheFileName(target))
    TvSportsFrSnapshotStore.readSnapshotCache(file, 3 * 60 * 60 * 1000L)?.let { return it }
    // Cancellation propagates; any other failure is treated as "no snapshot".
    val snapshot = try {
        TvSportsFrSnapshotStore.loadDay(context, target)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A null result from loadDay also ends the call with null.
        null
    } ?: return null
    // copy keeps the snapshot's other fields and swaps only the broadcast list.
    val direct = snapshot.copy(broadcasts = TvSportsFrSnapshotStore.directBroadcastsForDay(snapshot))
    if (direct.broadcasts.isNotEmpty()) {
        TvSportsFrSnapshotStore.writeSnapshotCache(file, direct)
    }
    return direct
}
