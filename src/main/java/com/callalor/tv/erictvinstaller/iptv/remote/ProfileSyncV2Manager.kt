package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * Profile sync v2 (delta sync of the profiles against a base revision): its local state. The
 * exchange itself (first-run bootstrap, pull and push of deltas) has no wire format in the tree.
 */
object ProfileSyncV2Manager {
    fun mainPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

    /** Keys: base_rev, last_pull_ms, last_heartbeat_ms. */
    fun v2Prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("profile_sync_v2", Context.MODE_PRIVATE).also { lastV2Prefs = it }

    /** Never done (0), or at least [intervalMs] ago. */
    fun intervalElapsed(nowMs: Long, lastMs: Long, intervalMs: Long): Boolean = lastMs <= 0L || nowMs - lastMs >= intervalMs

    /** Set by the first v2 prefs use; a local reset clears its state without a context. */
    @Volatile private var lastV2Prefs: SharedPreferences? = null

    /** After a local wipe: no base revision, no pull or heartbeat stamps; the next cycle bootstraps again. */
    fun resetLocalState() {
        lastV2Prefs?.edit()?.clear()?.apply()
    }

    /** An explicit restore is the new base: the next cycle starts again from a first-run bootstrap. */
    fun forceFullResyncAfterExplicitRestore(context: Context) {
        v2Prefs(context).edit().remove("base_rev").remove("last_pull_ms").apply()
    }
}
