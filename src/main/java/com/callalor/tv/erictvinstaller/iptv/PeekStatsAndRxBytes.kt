/*
 * Pairs a live stats snapshot, null on failure, with the bytes received by this app's UID.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.net.TrafficStats
import android.os.Process

internal suspend fun peekStatsAndRxBytes(session: VlcPlaybackSession): Pair<VlcLiveStatsSnapshot?, Long> {
    val snap = runCatching { session.peekLiveStatsSnapshot() }.getOrNull()
    // The byte count is -1 when androidLiveEngine is set or the read throws.
    val rx = if (session.androidLiveEngine == null) {
        runCatching { TrafficStats.getUidRxBytes(Process.myUid()) }.getOrDefault(-1L)
    } else {
        -1L
    }
    return snap to rx
}
