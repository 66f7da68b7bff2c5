/*
 * Clears a poster's watched state, then requests a forced playback sync push and returns its
 * result.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

/**
 * Only the clear gets api; it runs while the hint is built, so it completes before the push.
 */
private suspend fun removeWatchedAndPush(
    userDao: UserDao,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    request: MediaPosterActionRequest,
    api: XtreamApi,
    context: Context,
): Boolean = RemotePlaybackSyncManager.pushIfDue(
    context = context,
    userDao = userDao,
    userProfileId = activeUserProfileId,
    force = true,
    hint = clearMediaPosterWatched(userDao, prefs, activeUserProfileId, request, api),
)
