/*
 * Toggles a VOD favorite. If one exists, it is tombstoned and deleted; otherwise the tombstone is
 * cleared and the item is saved. After that the revision counter is bumped and the caller is
 * notified.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun addFavorite(
    onFavoriteChanged: () -> Unit,
    watchedPrefs: SharedPreferences,
    activeUserProfileId: String,
    key: String,
    dao: UserDao,
    vodId: Int?,
    fav: State<FavoriteEntity?>,
    fullTitle: String,
    poster: String,
    year: String,
    favoriteMembershipRevision: MutableIntState
) {
    // All store and database writes run on the IO dispatcher. The revision bump and the callback
    // run after this block returns, back on the caller's context.
    withContext(Dispatchers.IO) {
        if (fav.value != null) {
            UserDataTombstoneStore.markFavoriteDeleted(watchedPrefs, activeUserProfileId, key)
            dao.deleteFavorite(key)
        } else {
            UserDataTombstoneStore.clearFavoriteDeleted(watchedPrefs, activeUserProfileId, key)
            // Saving a favorite first removes the same VOD id from every custom group of this
            // profile.
            MediaCustomGroupStore.removeItemFromAllGroups(watchedPrefs, activeUserProfileId, ContentType.VOD, vodId)
            dao.upsertFavorite(favoriteEntity(key, vodId, fullTitle, poster, year))
        }
    }
    // The counter changes only after the writes above finish, so anything keyed on it recomposes
    // against the new state.
    favoriteMembershipRevision.intValue += 1
    onFavoriteChanged()
}
