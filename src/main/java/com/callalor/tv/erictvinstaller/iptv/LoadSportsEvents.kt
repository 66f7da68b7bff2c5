/*
 * Loads sports broadcasts from TvSportsFrSnapshotStore and turns any thrown failure into a null
 * result.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

internal suspend fun loadSportsEvents(
    context: Context,
): List<TvSportsFrSnapshotStore.SportBroadcast>? {
    return try {
        TvSportsFrSnapshotStore.loadEvents(context)
    } catch (e: Throwable) {
        null
    }
}
