/*
 * Adds a series to the active profile's favorites or removes it. The current favorite state picks
 * the branch. Database and preference writes run on the IO dispatcher. Only after they finish is
 * the membership revision bumped and the callback run.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun toggleSeriesFavorite(
    watchedPrefs: SharedPreferences,
    activeUserProfileId: String,
    favKey: String,
    dao: UserDao,
    seriesId: Int,
    displayTitle: String,
    details: XtreamSeriesDetails,
    posterUrl: String,
    fav: State<FavoriteEntity?>,
    favoriteMembershipRevision: MutableIntState,
    onFavoriteChanged: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        // Removal writes a tombstone before deleting the row. Adding clears the tombstone and
        // first takes the series out of every custom group.
        if (fav.value != null) {
            UserDataTombstoneStore.markFavoriteDeleted(
                prefs = watchedPrefs,
                profileId = activeUserProfileId,
                key = favKey,
            )
            dao.deleteFavorite(favKey)
        } else {
            UserDataTombstoneStore.clearFavoriteDeleted(
                prefs = watchedPrefs,
                profileId = activeUserProfileId,
                key = favKey,
            )
            MediaCustomGroupStore.removeItemFromAllGroups(
                prefs = watchedPrefs,
                profileId = activeUserProfileId,
                contentType = ContentType.SERIES,
                contentId = seriesId,
            )
            // Prefers the cover from the series details and falls back to the given poster URL
            // when the cover is null.
            val cover = details.info.cover ?: posterUrl
            dao.upsertFavorite(
                favoriteEntity(
                    key = favKey,
                    contentId = seriesId,
                    title = displayTitle,
                    posterUrl = cover,
                    year = details.info.year,
                ),
            )
        }
    }
    // Runs on the caller's context once withContext returns. Incrementing the revision lets
    // observers re-read membership.
    favoriteMembershipRevision.intValue += 1
    onFavoriteChanged()
}
