package com.callalor.tv.erictvinstaller.iptv.remote

import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.WatchedSyncState

/** Payload de reprises distantes : éléments, tombstones, état vu et révision serveur. */
internal data class RemotePlaybackPayload(
    val items: List<RemotePlaybackItem>,
    val deleted: UserDataTombstones,
    val watched: WatchedSyncState?,
    val protocolVersion: Int,
    val serverRevisionMs: Long,
)
