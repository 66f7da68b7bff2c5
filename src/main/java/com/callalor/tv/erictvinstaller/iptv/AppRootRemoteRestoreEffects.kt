/*
 * Runs the remote playback pull for the active profile without forcing it, and catches and
 * discards any exception it throws; passThroughBoolean returns its argument unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

internal suspend fun passThroughBoolean(value: Boolean): Boolean = value

internal suspend fun pullPlaybackIfNeeded(
    context: Context,
    userDao: UserDao,
    activeUserProfileId: String
) {
    runCatching {
        RemotePlaybackSyncManager.pullIfNeeded(
            context = context,
            userDao = userDao,
            userId = activeUserProfileId,
            force = false
        )
    }
}
