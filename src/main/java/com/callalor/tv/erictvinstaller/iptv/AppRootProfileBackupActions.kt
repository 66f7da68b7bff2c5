/*
 * Drives profile data backup, but only for remotely managed setups: both entry points return early
 * unless the "iptv_remote_managed" preference is true and backup is not suspended. Marking data
 * dirty and pushing it are separate steps, and scheduleProfileDataBackup runs them in that order.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppRootProfileBackupActions(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope
) {
    fun markProfileDataDirty() {
        if (!prefs.getBoolean("iptv_remote_managed", false)) return
        if (ProfileDataSyncManager.isBackupSuspended(context)) return
        ProfileDataSyncManager.markDirty(context)
    }

    /**
     * The force flag is passed unchanged to pushIfDue.
     */
    fun pushProfileDataIfDue(force: Boolean = false) {
        if (!prefs.getBoolean("iptv_remote_managed", false)) return
        if (ProfileDataSyncManager.isBackupSuspended(context)) return
        // The push runs on the IO dispatcher in the given scope, and runCatching drops any
        // failure, so a failed push cannot crash that scope.
        scope.launch(Dispatchers.IO) {
            runCatching {
                ProfileDataSyncManager.pushIfDue(context, force)
            }
        }
    }

    fun scheduleProfileDataBackup(force: Boolean = false) {
        markProfileDataDirty()
        pushProfileDataIfDue(force)
    }
}
