/*
 * Sync state plus per-key revision maps for local mutations and pending transport.
 */
package com.callalor.tv.erictvinstaller.iptv

data class WatchedLocalSyncSnapshot(
    val state: WatchedSyncState,
    val localMutationRevisions: Map<String, Long>,
    val pendingTransportRevisions: Map<String, Long>,
)
