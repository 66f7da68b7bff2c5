package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.SubtitleSizePreference
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Profile sync v2 per data family: each family (its iptv_prefs keys by prefix) is pulled and pushed
 * as its own unit of [ProfileSyncV2Manager]'s exchange, with its own base revision and merge. The
 * TV preferences keep their own exchange (tv-preferences.php, bootstrap.php).
 */
object ProfileSyncV2Families {
    private const val TAG = "EricTV.SyncV2Fam"
    private const val LOCK_WAIT_MS = 20_000L
    private const val PULL_INTERVAL_MS = 90_000L
    private const val FOLLOW_UP_MS = 5_000L

    private fun family(name: String, vararg prefixes: String, merge: (org.json.JSONObject, org.json.JSONObject) -> Unit) =
        SyncUnit(name, "fam_${name}_", { key -> prefixes.any(key::startsWith) }, merge)

    val FAMILIES: List<SyncUnit> = listOf(
        family("tv_favorites", "fav_live_") { local, remote -> ProfileDataSyncManager.mergeTvFavoritesPayload(local, remote) },
        family("radio_favorites", "fav_radio_", merge = MergeIdsPayloadRef(ProfileDataSyncManager)),
        family("media_favorites", "fav_movie_", "fav_series_", merge = MergeLibraryPayloadRef3(ProfileDataSyncManager)),
        family("hidden", "hidden_categories_", "adult_default_unlocked_", merge = MergeIdsPayloadRef(ProfileDataSyncManager)),
        family("orders", "category_order_", merge = MergeOrderPayloadRef(ProfileDataSyncManager)),
        family("recents", "recent_live_", "recent_radio_", merge = ChooseNewerPayloadRef8(ProfileDataSyncManager)),
        family("replay", "replay_favorites_v1:", merge = MergeReplayPayloadRef(ProfileDataSyncManager)),
        family("player_subtitles", SubtitleSizePreference.KEY_SCALE) { local, remote -> ProfileDataSyncManager.mergePlayerSubtitlesPayload(local, remote) },
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cycleMutex = Mutex()
    private var mutationJob: Job? = null
    private var followUpJob: Job? = null

    /** The automatic restore of the backup was tried, so the families may push what is local. */
    fun markAutoRestoreAttempted(context: Context) {
        ProfileSyncV2Manager.v2Prefs(context).edit().putBoolean("families_auto_restore_attempted", true).apply()
    }

    /** User data changed here: one family cycle after the debounce (a newer change restarts it). */
    fun notifyFamiliesMutated(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            mutationJob?.cancel()
            mutationJob = scope.launch { notifyFamiliesMutatedJob(app) }
        }
    }

    /** One later cycle, for the pulls a changed family let its neighbours defer; never two pending. */
    private fun scheduleFollowUp(app: Context, delayMs: Long) {
        synchronized(this) {
            if (followUpJob?.isActive == true) return
            followUpJob = scope.launch { scheduleFollowUpJob(delayMs, app) }
        }
    }

    /** One cycle of every family, skipped when the previous one still holds the lock. */
    suspend fun runCycle(context: Context, forcePull: Boolean = false) {
        val app = context.applicationContext
        cycleMutex.withLockOrSkip(LOCK_WAIT_MS, { waited -> Log.i(TAG, SyncLockWaitPolicy.skippedMessage("cycle familles", waited)) }) {
            familyCycleBlock(app, forcePull)
        }
    }

    /**
     * Pulls [family] when forced, on its first run, or (with [refreshBaselineSample]) when its pull
     * is due; then pushes its local changes. True when local data or the server changed; a failed
     * exchange throws.
     */
    fun familyCycle(context: Context, clientId: String, family: SyncUnit, forcePull: Boolean, refreshBaselineSample: Boolean = true): Boolean {
        val v2 = ProfileSyncV2Manager.v2Prefs(context)
        val due = forcePull || !v2.contains(family.prefix + "base_rev") ||
            (refreshBaselineSample && ProfileSyncV2Manager.intervalElapsed(System.currentTimeMillis(), v2.getLong(family.prefix + "last_pull_ms", 0L), PULL_INTERVAL_MS))
        val pulled = if (due) ProfileSyncV2Manager.pullUnit(context, clientId, family) ?: throw IOException("lecture $family impossible") else false
        val pushed = ProfileSyncV2Manager.pushUnit(context, clientId, family, full = false) ?: throw IOException("envoi $family refusé")
        val changed = pulled || pushed
        if (changed) scheduleFollowUp(context.applicationContext, FOLLOW_UP_MS)
        return changed
    }
}
