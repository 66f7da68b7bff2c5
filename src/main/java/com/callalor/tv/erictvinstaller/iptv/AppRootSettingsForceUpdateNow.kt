/*
 * Asks RemotePlaybackSyncManager to pull playback state for the active profile, passing true as
 * the last argument, and returns its Boolean result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

internal suspend fun forceRemotePlaybackPull(
    context: Context,
    userDao: UserDao,
    activeUserProfileId: String
): Boolean {
    return RemotePlaybackSyncManager.pullIfNeeded(
        context,
        userDao,
        activeUserProfileId,
        true
    )
}
