/*
 * Adds a media item to a newly created custom group, removes it from favorites, then asks the
 * caller to reshow the matching cached Xtream view. The storage writes run on Dispatchers.IO, and
 * the callback runs only after they finish, back on the caller's context.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCreateGroupRequest(
    pending: MediaFavoriteCreateGroupRequest,
    showXtreamFromCache: suspend (ContentType, Int) -> XtreamCategory?,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    created: String,
    userDao: UserDao
) {
    withContext(Dispatchers.IO) {
        MediaCustomGroupStore.toggleMembership(
            prefs,
            activeUserProfileId,
            pending.contentType,
            created,
            pending.favorite.contentId
        )
        // Any type other than VOD gets the series prefix, for example VOD id 42 gives "vod:42".
        val fid = if (pending.contentType == ContentType.VOD) {
            "vod:${pending.favorite.contentId}"
        } else {
            "series:${pending.favorite.contentId}"
        }
        // The tombstone is written before the DAO delete.
        UserDataTombstoneStore.markFavoriteDeleted(prefs, activeUserProfileId, fid)
        userDao.deleteFavorite(fid)
    }
    showXtreamFromCache(
        pending.contentType,
        if (pending.contentType == ContentType.VOD) -3000 else -4000
    )
}
