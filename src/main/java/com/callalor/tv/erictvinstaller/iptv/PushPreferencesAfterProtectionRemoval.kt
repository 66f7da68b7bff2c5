package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager

/**
 * Asks the sync manager for a preference push for the profile after protection is removed, passing
 * true.
 */
suspend fun pushPreferencesAfterProtectionRemoval(
    context: Context,
    activeUserProfileId: String
) {
    TvPreferencesSyncManager.pushIfDue(context, activeUserProfileId, true)
}
