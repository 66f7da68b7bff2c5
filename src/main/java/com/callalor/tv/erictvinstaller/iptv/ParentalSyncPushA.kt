/*
 * Suspends while TvPreferencesSyncManager.pushIfDue runs for the given profile id, with its third
 * argument set to true.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager

private suspend fun parentalSyncPushA(
    context: Context,
    activeUserProfileId: String
) {
    TvPreferencesSyncManager.pushIfDue(
        context,
        activeUserProfileId,
        true
    )
}
