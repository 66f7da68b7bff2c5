/*
 * Pushes one profile scope's local playback items, deletion tombstones and watched state to the
 * server, then decides whether the scope counts as fully migrated. The gates run in order: remote
 * package deletion, the managed flag, a non-blank client id, and a 10 s throttle checked before
 * and again inside pushMutex. Inside the lock, item and watched deltas are built from stored
 * cursors and posted in batches of up to 250 each. Each acknowledgement is merged into watched
 * storage. A full push is read back and verified. Cursors and ready flags are saved only for the
 * parts that verified, and true is returned only when both parts migrated.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import com.callalor.tv.erictvinstaller.iptv.UserDataTombstoneStore
import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import com.callalor.tv.erictvinstaller.iptv.WatchedSyncState
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

/**
 * Pushes local playback, tombstones and watched state to the server.
 * Throttled to at most once per 10s unless forced.
 */
internal suspend fun pushPlaybackIfDue(
    context: Context,
    profileId: String,
    force: Boolean,
    userDao: UserDao,
    verifyFullScope: Boolean,
    mutationHint: PlaybackMutationHint
): Boolean {
    val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    val watchedPrefs = WatchedStore.prefsFor(context)
    if (ProfileDataSyncManager.wasRemotePackageDeleted(context)) return false
    val managed = prefs.getBoolean("iptv_remote_managed", false)
    if (!managed) return false
    val clientId = prefs.getString("iptv_remote_client_id", "")?.trim().orEmpty()
    if (clientId.isBlank()) return false
    val scope = UserDataScope.forCurrentSubscription(prefs, profileId)
    // Every per-push key below is suffixed with this identity, so cursors and ready flags are
    // tracked per client and scope.
    val identity = RemotePlaybackSyncManager.stateIdentity(prefs, clientId, scope)
    val now = System.currentTimeMillis()
    val key = "iptv_remote_playback_last_push_ms_" + identity
    val last = prefs.getLong(key, 0L)
    // Example: last 100000 and now 105000 give 5000 < 10000, so the push is skipped; last 0 (never
    // pushed) is never throttled.
    if (!force && last > 0 && now - last < 10_000L) return false
    // pushMutex is a single shared lock, so pushes for every scope run one at a time.
    RemotePlaybackSyncManager.pushMutex.withLock {
        // Re-check inside the lock so concurrent callers don't both pass the
        // throttle gate before either has updated `last`.
        val nowInside = System.currentTimeMillis()
        val lastInside = prefs.getLong(key, 0L)
        if (!force && lastInside > 0 && nowInside - lastInside < 10_000L) return false
        val allRemote = userDao.getAllPlaybacks()
        val tombstones = UserDataTombstoneStore.load(prefs, scope)
        val dedicatedReadyKey = "iptv_remote_playback_dedicated_ready_" + identity
        val dedicatedReady = prefs.getBoolean(dedicatedReadyKey, false)
        val watchedReadyKey = "iptv_remote_playback_watched_ready_" + identity
        val watchedBackupReadyKey = "iptv_remote_playback_watched_backup_ready_" + identity
        val watchedBackupReady = prefs.getBoolean(watchedBackupReadyKey, false)
        // Full items are sent until the dedicated-ready flag is set, or whenever verifyFullScope
        // forces a recheck.
        val includeFullItems = !dedicatedReady || verifyFullScope
        // The same rule applies to watched state, driven by the watched backup flag.
        val includeFullWatched = !watchedBackupReady || verifyFullScope
        val itemCursorKey = "iptv_remote_playback_delta_item_cursor_ms_" + identity
        val deletedCursorKey = "iptv_remote_playback_delta_deleted_cursor_ms_" + identity
        val watchedCursorKey = "iptv_remote_playback_delta_watched_cursor_ms_" + identity
        val itemCursorMs = prefs.getLong(itemCursorKey, 0L)
        val deletedCursorMs = prefs.getLong(deletedCursorKey, 0L)
        val watchedCursorMs = prefs.getLong(watchedCursorKey, 0L)
        // Delta of items and tombstones relative to the stored push cursors.
        val delta = buildPlaybackPushDelta(
            items = allRemote,
            tombstones = tombstones,
            itemCursorMs = itemCursorMs,
            deletedCursorMs = deletedCursorMs,
            includeFullItems = includeFullItems,
            // A forced push re-sends all tombstones once the dedicated store is ready.
            includeAllTombstones = force && dedicatedReady,
            mutationHint = mutationHint
        )
        // Migration is run on watched storage before the local snapshot is read.
        WatchedStore.ensureAllMigrated(watchedPrefs)
        val localSnapshot = WatchedStore.loadLocalSyncSnapshot(watchedPrefs, scope)
        val localWatched = localSnapshot.state
        val localWatchedMutationRevisions = localSnapshot.localMutationRevisions
        val localWatchedTransportRevisions = localSnapshot.pendingTransportRevisions
        val watchedDelta = buildWatchedPushDelta(
            snapshot = localWatched,
            cursorMs = watchedCursorMs,
            includeFullState = includeFullWatched,
            mutationHint = mutationHint,
            localMutationRevisions = localWatchedMutationRevisions.keys,
            pendingTransportRevisions = localWatchedTransportRevisions.keys
        )
        // Both the tombstone key map and the series-id map are checked, because either alone
        // warrants a post.
        val actionable = delta.items.isNotEmpty() ||
            delta.deleted.playbackKeys.isNotEmpty() ||
            delta.deleted.playbackSeriesIds.isNotEmpty() ||
            !watchedDelta.isEmpty()
        // Nothing to send and no full watched push pending.
        if (!actionable && !includeFullWatched) return false
        // Example: 600 items give three batches of 250, 250 and 100.
        val itemBatches = delta.items.chunked(250)
        val watchedBatches = watchedDelta.chunked(250)
        // Tombstones ride with the first batch; a full watched push needs at
        // least one batch.
        val batchCount = maxOf(
            itemBatches.size,
            watchedBatches.size,
            if (delta.deleted.playbackKeys.isEmpty() && delta.deleted.playbackSeriesIds.isEmpty()) {
                0
            } else {
                1
            },
            if (includeFullWatched) 1 else 0
        )
        // This turns false if any batch's watched part fails verification; the watched cursor and
        // backup flag are then left unsaved.
        var watchedAcknowledgedComplete = true
        var watchedCursor = watchedCursorMs
        for (index in 0 until batchCount) {
            val items = itemBatches.getOrElse(index) { emptyList() }
            // Tombstones go only with the first batch; later batches send an empty set.
            val deleted = if (index == 0) {
                delta.deleted
            } else {
                UserDataTombstones()
            }
            val watched = watchedBatches.getOrElse(index) { WatchedSyncState() }
            val stampsForBatch = watchedMutationRevisionsForBatch(localWatchedMutationRevisions, watched)
            val transportForBatch =
                watchedTransportRevisionsForBatch(localWatchedTransportRevisions, watched)
            // During a full watched push every batch is flagged as full watched state, even when
            // its watched slice is empty.
            val includeWatched = includeFullWatched || !watched.isEmpty()
            if (items.isEmpty() &&
                deleted.playbackKeys.isEmpty() &&
                deleted.playbackSeriesIds.isEmpty() &&
                !includeWatched
            ) continue
            val ack = RemotePlaybackSyncManager.postPlaybackPayload(
                prefs = prefs,
                clientId = clientId,
                profileId = scope,
                items = items,
                deleted = deleted,
                watched = watched,
                watchedMutationKeys = stampsForBatch.keys,
                watchedFullState = includeWatched,
                mutationHint = mutationHint
            ) ?: return false
            currentCoroutineContext().ensureActive()
            RemotePlaybackSyncManager.observeServerRevision(prefs, clientId, scope, ack.payload)
            // Verification compares this batch's watched slice with the watched state echoed by
            // the server.
            val watchedAcknowledged = !includeWatched || isInitialWatchedMigrationVerified(
                local = watched,
                remote = ack.payload.watched
            )
            if (!watchedAcknowledged) watchedAcknowledgedComplete = false
            ack.payload.watched?.let { remote ->
                WatchedStore.mergeAcknowledgedSyncState(
                    watchedPrefs,
                    scope,
                    remote,
                    if (watchedAcknowledged) stampsForBatch else emptyMap(),
                    if (watchedAcknowledged) transportForBatch else emptyMap()
                )
                prefs.edit().putBoolean(watchedReadyKey, true).apply()
                // The watched cursor advances to the newest watched or unwatched timestamp the
                // server returned.
                watchedCursor = maxOf(
                    watchedCursor,
                    remote.watchedKeys.values.maxOrNull() ?: 0L,
                    remote.unwatchedKeys.values.maxOrNull() ?: 0L
                )
            }
        }
        // A scope that is already ready and not being rechecked starts out counted as migrated.
        var itemsMigrated = dedicatedReady && !verifyFullScope
        var watchedMigrated = watchedBackupReady && !verifyFullScope
        // A full push is read back from the server before the scope is marked
        // migrated.
        if (includeFullItems || includeFullWatched) {
            // A failed read-back returns false with no cursors, flags or push timestamp saved.
            val remote = RemotePlaybackSyncManager.fetchPlaybackPayload(prefs, clientId, scope) ?: return false
            currentCoroutineContext().ensureActive()
            // Item revisions are compared only for protocol version 2 or later; a missing
            // explicitUpdatedAtMs counts as 0.
            val remoteRevisions = if (includeFullItems && remote.protocolVersion >= 2) {
                remote.items.associate { it.contentKey to RemotePlaybackRevision(it.explicitUpdatedAtMs ?: 0L) }
            } else null
            if (includeFullItems) {
                // A null revision map (an older protocol) leaves items unmigrated.
                itemsMigrated = remoteRevisions?.let {
                    isInitialPlaybackMigrationVerified(delta, it, remote.deleted)
                } == true
            }
            RemotePlaybackSyncManager.observeServerRevision(prefs, clientId, scope, remote)
            remote.watched?.let {
                WatchedStore.mergeSyncState(watchedPrefs, scope, it)
                prefs.edit().putBoolean(watchedReadyKey, true).apply()
                watchedCursor = maxOf(
                    watchedCursor,
                    it.watchedKeys.values.maxOrNull() ?: 0L,
                    it.unwatchedKeys.values.maxOrNull() ?: 0L
                )
            }
            if (includeFullWatched) {
                // Watched state migrates only if every batch verified and the read-back matches
                // the full local snapshot.
                watchedMigrated = watchedAcknowledgedComplete &&
                    isInitialWatchedMigrationVerified(localWatched, remote.watched)
            }
        }
        // Example: cursor 500 with delta items at 700 and 650 gives 700.
        val itemCursor = maxOf(
            itemCursorMs,
            delta.items.maxOfOrNull { it.updatedAtMs } ?: 0L
        )
        // The deleted cursor takes the newest timestamp across both tombstone maps.
        val deletedCursor = maxOf(
            deletedCursorMs,
            delta.deleted.playbackKeys.values.maxOrNull() ?: 0L,
            delta.deleted.playbackSeriesIds.values.maxOrNull() ?: 0L
        )
        watchedCursor = maxOf(
            watchedCursor,
            watchedDelta.watchedKeys.values.maxOrNull() ?: 0L,
            watchedDelta.unwatchedKeys.values.maxOrNull() ?: 0L
        )
        // The push timestamp is saved whenever this point is reached, even when nothing verified.
        val editor = prefs.edit()
            .putLong(key, System.currentTimeMillis())
        // Without verification the item cursors stay put, so the next push rebuilds the delta from
        // the old cursors.
        if (itemsMigrated) {
            editor.putLong(itemCursorKey, itemCursor)
                .putLong(deletedCursorKey, deletedCursor)
                .putBoolean(dedicatedReadyKey, true)
        }
        if (watchedAcknowledgedComplete && watchedMigrated) {
            editor.putLong(watchedCursorKey, watchedCursor)
                .putBoolean(watchedBackupReadyKey, true)
        }
        // A push cancelled at this point saves none of the edits, including the timestamp.
        currentCoroutineContext().ensureActive()
        editor.apply()
        // False means at least one part still needs a full push.
        return itemsMigrated && watchedMigrated
    }
}
