/*
 * Runs one sync pass for the stored client id: a first-run bootstrap, then an optional delta pull
 * and delta push, then a periodic full-push heartbeat.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context

internal suspend fun syncCycleBody(
    context: Context,
    wantPull: Boolean,
    forcePull: Boolean,
    wantPush: Boolean,
) {
    val main = ProfileSyncV2Manager.mainPrefs(context)
    val v2 = ProfileSyncV2Manager.v2Prefs(context)
    val clientIdFromMain = main.getString("iptv_remote_client_id", "")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        .orEmpty()
    // A missing, null or whitespace-only client id ends the pass with nothing done.
    if (clientIdFromMain.isBlank()) {
        return
    }
    // No base revision yet: the first run must be bootstrapped before any delta exchange.
    if (!v2.contains("base_rev")) {
        val bootstrapped = ProfileSyncV2Manager.bootstrapFirstRun(context, clientIdFromMain)
        if (!bootstrapped) return
    }
    val now = System.currentTimeMillis()
    if (wantPull) {
        val lastPull = v2.getLong("last_pull_ms", 0L)
        // With forcePull set, the 90-second check on last_pull_ms is skipped, and this function
        // never writes that key itself.
        val due = forcePull ||
            ProfileSyncV2Manager.intervalElapsed(now, lastPull, 90000L)
        if (due) {
            ProfileSyncV2Manager.pullDelta(context, clientIdFromMain)
        }
    }
    if (wantPush) {
        ProfileSyncV2Manager.pushDelta(context, clientIdFromMain, full = false)
    }
    // Full push acts as a heartbeat, at most every 6 hours.
    val lastHeartbeat = v2.getLong("last_heartbeat_ms", 0L)
    // This runs even when wantPush is false, and the timestamp is saved only after a successful
    // full push, so a failed heartbeat is retried on the next pass.
    if (ProfileSyncV2Manager.intervalElapsed(now, lastHeartbeat, 21600000L)) {
        val hb = ProfileSyncV2Manager.pushDelta(context, clientIdFromMain, full = true)
        if (hb) {
            v2.edit().putLong("last_heartbeat_ms", System.currentTimeMillis()).apply()
        }
    }
}
