/*
 * Delegates a forced preferences push for one profile entirely to
 * TvPreferencesSyncManager.pushIfDue.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager

/**
 * Being private and top-level, it can be called only from within this same file.
 */
private suspend fun pushSyncFirstAlt(context: Context, activeUserProfileId: String) {
    TvPreferencesSyncManager.pushIfDue(
        context = context,
        profileId = activeUserProfileId,
        force = true,
    )
}
