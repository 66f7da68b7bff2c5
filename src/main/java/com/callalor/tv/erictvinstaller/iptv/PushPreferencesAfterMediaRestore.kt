package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager

/**
 * Asks the sync manager for a preference push for the profile after hidden media is restored,
 * passing true.
 */
suspend fun pushPreferencesAfterMediaRestore(
    context: Context,
    activeUserProfileId: String
) {
    TvPreferencesSyncManager.pushIfDue(context, activeUserProfileId, true)
}
