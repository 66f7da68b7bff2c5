/*
 * Pulls remote playback data for the active profile, then increments a Compose revision counter so
 * readers of it see a change.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

private suspend fun pullRemotePlaybackAndBumpRevision(
    context: Context,
    dao: UserDao,
    activeUserProfileId: String,
    remotePlaybackRefreshRevision: MutableIntState,
) {
    // runCatching discards any exception, so the revision below is bumped whether or not the pull
    // succeeded.
    runCatching { RemotePlaybackSyncManager.pullBeforePlayback(context, dao, activeUserProfileId) }
    remotePlaybackRefreshRevision.intValue += 1
}
