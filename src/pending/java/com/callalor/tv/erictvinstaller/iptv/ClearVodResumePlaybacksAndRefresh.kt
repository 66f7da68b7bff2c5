/*
 * Deletes the VOD resume entries from the user database on the IO dispatcher, then closes the
 * category dialog. It then runs the shared refresh used after category protection changes, passing
 * along the profile, the tick callbacks, the scope, the UI state and the radio refresh callback.
 * The toast and the backup request follow that refresh.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearVodResumePlaybacksAndRefresh(
    onCategoryManageDialogChange: (CategoryManageRequest?) -> Unit,
    request: CategoryManageRequest,
    uiState: AppRootUiState,
    scheduleProfileDataBackup: (Boolean) -> Unit,
    userDao: UserDao,
    rebuildLiveCategories: (String) -> Unit,
    activeUserProfileId: String,
    onFavTvTickIncrement: () -> Unit,
    onFavRadioTickIncrement: () -> Unit,
    scope: CoroutineScope,
    refreshCurrentRadioSpecialCategoryIfNeeded: suspend () -> Unit
) {
    withContext(Dispatchers.IO) {
        userDao.deleteResumePlaybacksByContentType(
            ContentType.VOD.name,
            0.85f
        )
    }
    onCategoryManageDialogChange(null)
    // The refresh runs only after the deletion has finished, and it receives request.contentType
    // rather than VOD, so it follows whatever type the request carries.
    refreshAfterCategoryProtectionChange(
        rebuildLiveCategories,
        activeUserProfileId,
        onFavTvTickIncrement,
        onFavRadioTickIncrement,
        scope,
        uiState,
        refreshCurrentRadioSpecialCategoryIfNeeded,
        request.contentType
    )
    uiState.toast = "Films a reprendre vides"
    scheduleProfileDataBackup(true)
}
