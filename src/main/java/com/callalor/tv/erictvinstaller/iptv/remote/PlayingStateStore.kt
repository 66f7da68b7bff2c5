package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONObject

/**
 * Holds the server's answer to the last DNS-state heartbeat, per subscription, and the presence
 * verdict it carries: how many other devices of the account play now, and whether the server
 * enforces the one-stream rule.
 */
object PlayingStateStore {
    private val responses = HashMap<String, Pair<Long, JSONObject>>()

    /** A verdict older than this (the foreground polling period) is no longer fresh. */
    private const val FRESH_MS = 5 * 60 * 1000L

    data class PresenceVerdict(val atMs: Long, val othersPlaying: Int, val enforce: Boolean?)

    @Volatile
    private var verdict: PresenceVerdict? = null

    @Synchronized
    fun onHeartbeatResponse(body: JSONObject, subscriptionId: String) {
        val now = System.currentTimeMillis()
        responses[subscriptionId] = now to body
        if (body.has("others_playing")) {
            verdict = PresenceVerdict(
                atMs = now,
                othersPlaying = body.optInt("others_playing", 0),
                enforce = if (body.has("enforce")) body.optBoolean("enforce") else null,
            )
        }
    }

    /** When the last verdict came in; 0 when none did. */
    fun verdictAtMs(): Long = verdict?.atMs ?: 0L

    fun freshVerdictOrNull(nowMs: Long = System.currentTimeMillis()): PresenceVerdict? =
        verdict?.takeIf { nowMs - it.atMs <= FRESH_MS }
}
