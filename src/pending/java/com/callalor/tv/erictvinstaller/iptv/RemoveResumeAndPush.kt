/*
 * Clears a poster's resume progress, then requests a forced playback sync push and returns its
 * result.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.remote.RemotePlaybackSyncManager

/**
 * Clearing runs while the hint argument is built, so it finishes before the push starts.
 */
private suspend fun removeResumeAndPush(
    userDao: UserDao,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    request: MediaPosterActionRequest,
    context: Context,
): Boolean = RemotePlaybackSyncManager.pushIfDue(
    context = context,
    userDao = userDao,
    userProfileId = activeUserProfileId,
    force = true,
    hint = clearMediaPosterResume(userDao, prefs, activeUserProfileId, request),
)
