/*
 * Clears the watched state of series and episodes for the active profile, both in the
 * preference-based watched store and in the user database. It then closes the dialog, bumps
 * categoryOrderTick, shows a toast and schedules a backup.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearEpisodeWatchedPlaybacksAndRefresh(
    onCategoryManageDialogChange: (CategoryManageRequest?) -> Unit,
    uiState: AppRootUiState,
    scheduleProfileDataBackup: (Boolean) -> Unit,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    userDao: UserDao
) {
    // The preference entries and the database rows are cleared inside one IO block, so the UI
    // steps below run only after both have finished.
    withContext(Dispatchers.IO) {
        WatchedStore.clearPrefixes(prefs, activeUserProfileId, listOf("series:", "ep:"))
        userDao.deleteWatchedPlaybacksByContentType(
            "EPISODE",
            0.85f
        )
    }
    onCategoryManageDialogChange(null)
    uiState.categoryOrderTick++
    uiState.toast = "Series deja vues videes"
    scheduleProfileDataBackup(true)
}
