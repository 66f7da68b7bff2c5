/*
 * Clears the watched state of films for the active profile: the vod: prefixed entries in the
 * watched store and the VOD watched rows in the user database, both on the IO dispatcher. It then
 * closes the dialog, bumps categoryOrderTick, shows a toast and requests a backup.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearVodWatchedPlaybacksAndRefresh(
    onCategoryManageDialogChange: (CategoryManageRequest?) -> Unit,
    uiState: AppRootUiState,
    scheduleProfileDataBackup: (Boolean) -> Unit,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    userDao: UserDao
) {
    withContext(Dispatchers.IO) {
        WatchedStore.clearPrefixes(prefs, activeUserProfileId, listOf("vod:"))
        userDao.deleteWatchedPlaybacksByContentType(
            ContentType.VOD.name,
            0.85f
        )
    }
    onCategoryManageDialogChange(null)
    uiState.categoryOrderTick++
    uiState.toast = "Films deja vus vides"
    scheduleProfileDataBackup(true)
}
