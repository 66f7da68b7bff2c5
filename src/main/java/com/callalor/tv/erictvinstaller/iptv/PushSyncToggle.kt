/*
 * Requests a forced push of the active profile's preferences through
 * TvPreferencesSyncManager.pushIfDue.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager

/**
 * Must be called from a coroutine or from another suspend function.
 */
private suspend fun pushSyncToggle(context: Context, activeUserProfileId: String) {
    TvPreferencesSyncManager.pushIfDue(
        context = context,
        profileId = activeUserProfileId,
        force = true,
    )
}
