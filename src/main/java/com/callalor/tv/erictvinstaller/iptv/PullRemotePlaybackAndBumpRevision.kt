/*
 * Pulls remote playback state for the active profile, then increments a Compose revision counter
 * so readers keyed on it recompose.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

internal suspend fun pullRemotePlaybackAndBumpRevision(
    context: Context,
    dao: UserDao,
    activeUserProfileId: String,
    remotePlaybackRefreshRevision: MutableIntState,
) {
    // Any failure from the pull is discarded, and its result is never inspected.
    runCatching {
        RemotePlaybackSyncManager.pullBeforePlayback(
            context = context,
            dao = dao,
            activeProfileId = activeUserProfileId,
        )
    }
    // Bumped whether or not the pull succeeded, so dependents refresh anyway.
    remotePlaybackRefreshRevision.intValue = remotePlaybackRefreshRevision.intValue + 1
}
