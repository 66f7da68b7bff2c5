/*
 * Pulls the server's playback state for one scope and merges it into local storage. The network is
 * skipped when the scope's last recorded pull is within the interval. Launch-time callers can
 * coalesce through the shared launchPullStates map: a recorded outcome whose generation differs
 * from the caller's observed one is returned without fetching. After a fetch, watched state is
 * merged first, then tombstones, then items. Items are merged against the tombstone set just
 * reloaded. The pull timestamp is written only after every merge has run.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.UserDataTombstoneStore
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import okhttp3.OkHttpClient

/**
 * Reconciles playback from the server unless it was already pulled within the
 * interval. Merges server tombstones before items.
 */
internal suspend fun pullPlaybackIfDue(
    prefs: SharedPreferences,
    scope: String,
    minimumIntervalMs: Long,
    coalesceLaunchRequests: Boolean,
    clientId: String,
    scopedProfileId: String,
    client: OkHttpClient,
    observedLaunchGeneration: Long,
    userDao: UserDao,
    watchedPrefs: SharedPreferences = prefs
): Boolean {
    // Timestamp key is per scope, so each scope is rate-limited on its own.
    val key = "iptv_remote_playback_last_pull_ms_" + scope
    val now = System.currentTimeMillis()
    val last = prefs.getLong(key, 0L)
    // A fresh pull reports true to coalescing callers and false to the others.
    if (isPlaybackPullFresh(now, last, minimumIntervalMs)) {
        return coalesceLaunchRequests
    }
    if (coalesceLaunchRequests) {
        val state = RemotePlaybackSyncManager.launchPullStates[scope]
            ?.takeIf { it.generation != observedLaunchGeneration }
        if (state != null) {
            // Another launch pull already completed for this scope; report its outcome.
            return state.successful
        }
    }
    val payload = RemotePlaybackSyncManager.fetchPlaybackPayload(prefs, clientId, scopedProfileId, client)
    if (payload == null) {
        if (coalesceLaunchRequests) {
            // Cache the failed completion too, under a fresh generation.
            RemotePlaybackSyncManager.launchPullStates[scope] =
                RemotePlaybackSyncManager.LaunchPullState(observedLaunchGeneration + 1L, successful = false)
        }
        return false
    }
    // Cancellation during the fetch stops here, before any local write.
    currentCoroutineContext().ensureActive()
    RemotePlaybackSyncManager.observeServerRevision(prefs, clientId, scopedProfileId, payload)
    payload.watched?.let { watched ->
        WatchedStore.mergeSyncState(watchedPrefs, scopedProfileId, watched)
        prefs.edit().putBoolean("iptv_remote_playback_watched_ready_" + scope, true).apply()
    }
    // Tombstones are stored before the load below, so server deletions apply to this same item
    // merge.
    UserDataTombstoneStore.mergeInto(prefs, scopedProfileId, payload.deleted)
    RemotePlaybackSyncManager.mergeRemoteIntoLocal(
        userDao,
        payload.items,
        scopedProfileId,
        UserDataTombstoneStore.load(prefs, scopedProfileId)
    )
    // Pull timestamp used to rate-limit reconciliation; push cursors are left untouched.
    prefs.edit().putLong(key, System.currentTimeMillis()).apply()
    // Success is stored as observed + 1; for example, observed 4 stores 5, which a later caller
    // still holding 4 will reuse.
    if (coalesceLaunchRequests) {
        RemotePlaybackSyncManager.launchPullStates[scope] = RemotePlaybackSyncManager.LaunchPullState(
            generation = observedLaunchGeneration + 1L,
            successful = true
        )
    }
    return true
}
