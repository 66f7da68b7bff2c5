/*
 * Toggles a favorite for the active profile and returns whether it is a favorite afterwards.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

private suspend fun toggleFavoriteEnabled(
    userDao: UserDao,
    favorite: FavoriteEntity,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    request: MediaPosterActionRequest,
): Boolean = if (userDao.getFavorite(favorite.contentKey) == null) {
    // Not yet a favorite: clear its deletion mark and remove it from custom groups before saving.
    UserDataTombstoneStore.clearFavoriteDeleted(prefs, activeUserProfileId, favorite.contentKey)
    MediaCustomGroupStore.removeItemFromAllGroups(
        prefs,
        activeUserProfileId,
        request.contentType,
        favorite.contentId,
    )
    // Stamp the copy with the current time.
    userDao.upsertFavorite(favorite.copy(updatedAtMs = System.currentTimeMillis()))
    true
} else {
    // Already a favorite: record a deletion mark, then delete the row.
    UserDataTombstoneStore.markFavoriteDeleted(prefs, activeUserProfileId, favorite.contentKey)
    userDao.deleteFavorite(favorite.contentKey)
    false
}
