/*
 * Keeps app-usage counters and timestamps in a private SharedPreferences file, so they survive
 * process restarts. Each operation opens the file through prefs, reads the current value with a
 * zero default, and writes the new value with apply, which updates memory at once and disk in the
 * background. initSession starts a new session and counts an app start, and recordForegrounded
 * with recordBackgrounded accumulates total foreground time. The three VLC release counters read
 * and write under one shared lock, and the other operations take no lock.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object SessionStatsStore {
    private const val PREFS_NAME = "session_stats"

    const val KEY_CURRENT_SESSION_ID = "current_session_id"
    const val KEY_SESSION_STARTED_AT_MS = "session_started_at_ms"
    const val KEY_LAST_FOREGROUNDED_AT_MS = "last_foregrounded_at_ms"
    const val KEY_LAST_BACKGROUNDED_AT_MS = "last_backgrounded_at_ms"
    const val KEY_TOTAL_FOREGROUND_MS = "total_foreground_ms"
    const val KEY_TOTAL_APP_STARTS = "total_app_starts"
    const val KEY_TOTAL_PLAYBACKS = "total_playbacks"
    const val KEY_TOTAL_PLAYBACK_ERRORS = "total_playback_errors"
    const val KEY_TOTAL_CRASHES = "total_crashes"
    const val KEY_TOTAL_OOM_KILLS = "total_oom_kills"
    const val KEY_TOTAL_TRIM_MEMORY = "total_trim_memory"
    const val KEY_VLC_RELEASE_COUNT = "vlc_release_count"
    const val KEY_DNS_RESTARTS_COUNT = "dns_restarts_count"
    const val KEY_VLC_NATIVE_RELEASE_COMPLETED_COUNT = "vlc_native_release_completed_count"
    const val KEY_VLC_NATIVE_RELEASE_FAILED_COUNT = "vlc_native_release_failed_count"
    /**
     * Serializes the read-then-write of the VLC release counters within this process, so two
     * threads cannot both read the same old value and store only one increment.
     */
    private val vlcReleaseStatsLock = Any()

    /**
     * Going through applicationContext means any Context, whether an activity or a service, yields
     * the same file, and MODE_PRIVATE keeps the file to this app.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun initSession(context: Context) {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        // Every call makes a fresh random ID that replaces the previous session's ID.
        val sessionId = UUID.randomUUID().toString()
        val total = p.getInt(KEY_TOTAL_APP_STARTS, 0)
        // The ID, the start time and the start count go in one edit, so a stored count of 4
        // becomes 5 and a first launch stores 1.
        p.edit()
            .putString(KEY_CURRENT_SESSION_ID, sessionId)
            .putLong(KEY_SESSION_STARTED_AT_MS, now)
            .putInt(KEY_TOTAL_APP_STARTS, total + 1)
            .apply()
    }

    fun incrementPlaybacks(context: Context) {
        val p = prefs(context)
        val n = p.getInt(KEY_TOTAL_PLAYBACKS, 0)
        p.edit().putInt(KEY_TOTAL_PLAYBACKS, n + 1).apply()
    }

    fun incrementPlaybackErrors(context: Context) {
        val p = prefs(context)
        val n = p.getInt(KEY_TOTAL_PLAYBACK_ERRORS, 0)
        p.edit().putInt(KEY_TOTAL_PLAYBACK_ERRORS, n + 1).apply()
    }

    fun incrementCrashes(context: Context) {
        val p = prefs(context)
        val n = p.getInt(KEY_TOTAL_CRASHES, 0)
        p.edit().putInt(KEY_TOTAL_CRASHES, n + 1).apply()
    }

    fun incrementOomKills(context: Context) {
        val p = prefs(context)
        val n = p.getInt(KEY_TOTAL_OOM_KILLS, 0)
        p.edit().putInt(KEY_TOTAL_OOM_KILLS, n + 1).apply()
    }

    fun incrementTrimMemory(context: Context) {
        val p = prefs(context)
        val n = p.getInt(KEY_TOTAL_TRIM_MEMORY, 0)
        p.edit().putInt(KEY_TOTAL_TRIM_MEMORY, n + 1).apply()
    }

    /**
     * Requests, completions and failures each keep their own key, but all of them go through the
     * locked helper.
     */
    fun incrementVlcReleaseRequests(context: Context) = incrementVlcReleaseCounter(context, KEY_VLC_RELEASE_COUNT)

    fun incrementVlcReleases(context: Context) =
        incrementVlcReleaseCounter(context, KEY_VLC_NATIVE_RELEASE_COMPLETED_COUNT)

    fun incrementVlcReleaseFailures(context: Context) =
        incrementVlcReleaseCounter(context, KEY_VLC_NATIVE_RELEASE_FAILED_COUNT)

    private fun incrementVlcReleaseCounter(context: Context, key: String) {
        val p = prefs(context)
        synchronized(vlcReleaseStatsLock) {
            val n = p.getInt(key, 0)
            p.edit().putInt(key, n + 1).apply()
        }
    }

    fun incrementDnsRestarts(context: Context) {
        val p = prefs(context)
        val n = p.getInt(KEY_DNS_RESTARTS_COUNT, 0)
        p.edit().putInt(KEY_DNS_RESTARTS_COUNT, n + 1).apply()
    }

    /**
     * Overwrites the stamp from which recordBackgrounded later measures elapsed time.
     */
    fun recordForegrounded(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_FOREGROUNDED_AT_MS, System.currentTimeMillis()).apply()
    }

    fun recordBackgrounded(context: Context) {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        val last = p.getLong(KEY_LAST_FOREGROUNDED_AT_MS, 0L)
        // Adds nothing if no foreground stamp exists (0) or the clock has not moved forward;
        // foregrounded at 1000 and backgrounded at 61000 adds 60000 ms.
        val elapsed = if (last > 0L && now > last) now - last else 0L
        val prev = p.getLong(KEY_TOTAL_FOREGROUND_MS, 0L)
        p.edit()
            .putLong(KEY_LAST_BACKGROUNDED_AT_MS, now)
            .putLong(KEY_TOTAL_FOREGROUND_MS, prev + elapsed)
            .apply()
    }
}
