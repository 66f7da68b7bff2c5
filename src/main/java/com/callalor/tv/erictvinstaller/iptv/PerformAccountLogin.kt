/*
 * Runs the supplied login callback, then picks the post-login flow from its result and the saved
 * Xtream playlists. A successful login with a complete playlist looks for a remote profile backup
 * and either restores it now, parks it for later, or resumes regular backups. Success without a
 * complete playlist reopens the login dialog with an error, and a failure shows the message as a
 * toast. Backups are un-suspended on every path except the two restore branches.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataSyncManager
import com.callalor.tv.erictvinstaller.iptv.remote.fetchRemoteSummary

internal suspend fun performAccountLogin(
    onApplyAccountLogin: suspend (email: String, password: String) -> String?,
    email: String,
    pass: String,
    onAccountLoginLoadingChange: (Boolean) -> Unit,
    prefs: SharedPreferences,
    context: Context,
    onScheduleProfileDataBackup: (Boolean) -> Unit,
    profileData: ProfileDataUiState,
    onPendingPostLoginSubscriptionPickChange: (Boolean) -> Unit,
    onShowAccountLoginDialogChange: (Boolean) -> Unit,
    onAccountLoginErrorChange: (String) -> Unit,
    onToastChange: (String) -> Unit,
) {
    // A null result means the login succeeded; any non-null string is the error message shown as a
    // toast further down.
    val failInput = onApplyAccountLogin(email, pass)
    onAccountLoginLoadingChange(false)
    // Only a playlist whose server, username and password are all non-blank counts as a usable
    // subscription.
    val hasUsableXtream = XtreamPlaylists.load(prefs).any {
        it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
    }
    if (failInput == null && hasUsableXtream) {
        // A failed summary lookup is handled like a missing remote backup.
        val remoteSummary = runCatching {
            ProfileDataSyncManager.fetchRemoteSummary(context)
        }.getOrNull()
        if (remoteSummary != null && remoteSummary.exists) {
            // When automatic restore is not allowed, the remote backup is left as it is and
            // regular backups resume.
            if (!PostLoginPickGate.autoRestoreEligible) {
                ProfileDataSyncManager.setBackupSuspended(context, false)
                onScheduleProfileDataBackup(true)
            } else if (PostLoginPickGate.deferBackgroundSync) {
                PostLoginPickGate.pendingRestoreSummary = remoteSummary
            } else {
                // Otherwise the UI state receives the summary together with a restore request.
                profileData.restoreSummary = remoteSummary
                profileData.autoRestoreRequested = true
            }
        } else {
            // With no remote backup, backups resume and the user is sent on to pick a
            // subscription.
            ProfileDataSyncManager.setBackupSuspended(context, false)
            onScheduleProfileDataBackup(true)
            onPendingPostLoginSubscriptionPickChange(true)
        }
    } else if (failInput == null && !hasUsableXtream) {
        ProfileDataSyncManager.setBackupSuspended(context, false)
        onShowAccountLoginDialogChange(true)
        onAccountLoginErrorChange("Aucun abonnement disponible sur ce compte.")
    } else if (failInput != null) {
        ProfileDataSyncManager.setBackupSuspended(context, false)
        onToastChange(failInput)
    } else {
        ProfileDataSyncManager.setBackupSuspended(context, false)
    }
}
