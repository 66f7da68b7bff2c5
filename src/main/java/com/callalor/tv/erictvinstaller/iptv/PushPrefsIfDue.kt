/*
 * Asks TvPreferencesSyncManager to push preferences for the given profile if due, passing true,
 * and swallows any thrown exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager

private suspend fun pushPrefsIfDue(context: Context, pageSingleProfileId: String) {
    // Failures are ignored.
    runCatching {
        TvPreferencesSyncManager.pushIfDue(context, pageSingleProfileId, true)
    }
}
