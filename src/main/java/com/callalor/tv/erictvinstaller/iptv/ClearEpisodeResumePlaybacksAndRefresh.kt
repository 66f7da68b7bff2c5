/*
 * Deletes the episode resume entries from the user database on the IO dispatcher. It then closes
 * the category dialog, bumps categoryOrderTick, shows a toast and requests a profile backup, in
 * that order, once the deletion has finished.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearEpisodeResumePlaybacksAndRefresh(
    onCategoryManageDialogChange: (CategoryManageRequest?) -> Unit,
    uiState: AppRootUiState,
    scheduleProfileDataBackup: (Boolean) -> Unit,
    userDao: UserDao
) {
    withContext(Dispatchers.IO) {
        userDao.deleteResumePlaybacksByContentType(
            "EPISODE",
            0.85f
        )
    }
    onCategoryManageDialogChange(null)
    uiState.categoryOrderTick++
    uiState.toast = "Series a reprendre videes"
    scheduleProfileDataBackup(true)
}
