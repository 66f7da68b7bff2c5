/*
 * Removes a VOD title from the active profile's favorites by first recording a tombstone in
 * preferences and then deleting the database row, both under the key "vod:<id>", so id 42 uses
 * "vod:42".
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

internal class VodFavoriteDeleteEffect(
    private val id: Int,
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val userDao: UserDao,
) {
    suspend operator fun invoke() {
        val key = "vod:$id"
        UserDataTombstoneStore.markFavoriteDeleted(prefs, activeUserProfileId, key)
        userDao.deleteFavorite(key)
    }
}
