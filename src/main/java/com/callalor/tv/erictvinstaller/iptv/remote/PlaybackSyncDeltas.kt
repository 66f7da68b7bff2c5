package com.callalor.tv.erictvinstaller.iptv.remote

import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.WatchedSyncState
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

/**
 * The delta rules of the playback push and pull (pushPlaybackIfDue, pullPlaybackIfDue): what is
 * sent past the cursors, how batches are cut, and when a full push counts as verified.
 */

/** Pulled within the interval (a clock gone backwards counts as not fresh). */
internal fun isPlaybackPullFresh(nowMs: Long, lastMs: Long, minimumIntervalMs: Long): Boolean =
    lastMs > 0L && nowMs >= lastMs && nowMs - lastMs < minimumIntervalMs

private fun PlaybackMutationHint.touches(contentKey: String, seriesId: Int?): Boolean =
    contentKey in contentKeys || (seriesId != null && seriesId > 0 && seriesId in seriesIds)

/** Items newer than the item cursor (all when full), tombstones newer than the deleted cursor (all when asked); the hinted ones always. */
internal fun buildPlaybackPushDelta(
    items: List<PlaybackEntity>,
    tombstones: UserDataTombstones,
    itemCursorMs: Long,
    deletedCursorMs: Long,
    includeFullItems: Boolean,
    includeAllTombstones: Boolean,
    mutationHint: PlaybackMutationHint,
): PlaybackPushDelta {
    val allTombstones = includeFullItems || includeAllTombstones
    return PlaybackPushDelta(
        items = items.filter { includeFullItems || it.updatedAtMs > itemCursorMs || mutationHint.touches(it.contentKey, it.seriesId) },
        deleted = UserDataTombstones(
            playbackKeys = tombstones.playbackKeys.filter { (k, at) -> allTombstones || at > deletedCursorMs || k in mutationHint.contentKeys },
            playbackSeriesIds = tombstones.playbackSeriesIds.filter { (id, at) ->
                allTombstones || at > deletedCursorMs || id.toIntOrNull()?.let { it in mutationHint.seriesIds } == true
            },
        ),
    )
}

/** Watched marks newer than the cursor (all when full), plus those still pending locally or hinted. */
internal fun buildWatchedPushDelta(
    snapshot: WatchedSyncState,
    cursorMs: Long,
    includeFullState: Boolean,
    mutationHint: PlaybackMutationHint,
    localMutationRevisions: Set<String>,
    pendingTransportRevisions: Set<String>,
): WatchedSyncState {
    if (includeFullState) return snapshot
    val keep = { key: String, at: Long ->
        at > cursorMs || key in localMutationRevisions || key in pendingTransportRevisions || key in mutationHint.contentKeys
    }
    return WatchedSyncState(
        watchedKeys = snapshot.watchedKeys.filter { (k, at) -> keep(k, at) },
        unwatchedKeys = snapshot.unwatchedKeys.filter { (k, at) -> keep(k, at) },
    )
}

internal fun WatchedSyncState.isEmpty(): Boolean = watchedKeys.isEmpty() && unwatchedKeys.isEmpty()

/** Batches of at most [size] marks, watched first. */
internal fun WatchedSyncState.chunked(size: Int): List<WatchedSyncState> =
    (watchedKeys.entries.map { Triple(it.key, it.value, true) } + unwatchedKeys.entries.map { Triple(it.key, it.value, false) })
        .chunked(size)
        .map { batch ->
            WatchedSyncState(
                watchedKeys = batch.filter { it.third }.associate { it.first to it.second },
                unwatchedKeys = batch.filterNot { it.third }.associate { it.first to it.second },
            )
        }

private fun WatchedSyncState.holds(key: String) = key in watchedKeys || key in unwatchedKeys

internal fun watchedMutationRevisionsForBatch(revisions: Map<String, Long>, batch: WatchedSyncState): Map<String, Long> =
    revisions.filterKeys(batch::holds)

internal fun watchedTransportRevisionsForBatch(revisions: Map<String, Long>, batch: WatchedSyncState): Map<String, Long> =
    revisions.filterKeys(batch::holds)

/** The server holds every mark sent, at its time or later (a later opposite mark also covers it). */
internal fun isInitialWatchedMigrationVerified(local: WatchedSyncState, remote: WatchedSyncState?): Boolean {
    if (remote == null) return false
    val covered = { key: String, at: Long -> maxOf(remote.watchedKeys[key] ?: -1L, remote.unwatchedKeys[key] ?: -1L) >= at }
    return local.watchedKeys.all { (k, at) -> covered(k, at) } && local.unwatchedKeys.all { (k, at) -> covered(k, at) }
}

/** Every item sent is on the server at its revision or later, or deleted there after it; every tombstone sent is there. */
internal fun isInitialPlaybackMigrationVerified(
    delta: PlaybackPushDelta,
    remoteRevisions: Map<String, RemotePlaybackRevision>,
    remoteDeleted: UserDataTombstones,
): Boolean =
    delta.items.all { item ->
        (remoteRevisions[item.contentKey]?.updatedAtMs ?: -1L) >= item.updatedAtMs ||
            (remoteDeleted.playbackKeys[item.contentKey] ?: -1L) >= item.updatedAtMs
    } &&
        delta.deleted.playbackKeys.all { (k, at) -> (remoteDeleted.playbackKeys[k] ?: -1L) >= at } &&
        delta.deleted.playbackSeriesIds.all { (id, at) -> (remoteDeleted.playbackSeriesIds[id] ?: -1L) >= at }
