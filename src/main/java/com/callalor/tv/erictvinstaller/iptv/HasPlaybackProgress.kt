/*
 * Tells whether a poster's content has saved playback progress for the active profile.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.UserDao

private suspend fun hasPlaybackProgress(
    id: Int?,
    request: MediaPosterActionRequest,
    userDao: UserDao,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    contentKey: String,
): Boolean = id != null && if (request.contentType == ContentType.SERIES) {
    // For series, either a database last-playback row or the profile's stored series progress
    // counts; a null id returns false before any lookup.
    userDao.getLastPlaybackForSeries(id) != null || SeriesProgressStore.load(prefs, activeUserProfileId).containsKey(id)
} else {
    userDao.getPlayback(contentKey) != null
}
