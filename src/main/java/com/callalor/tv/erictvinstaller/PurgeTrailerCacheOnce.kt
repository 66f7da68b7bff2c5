package com.callalor.tv.erictvinstaller

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.TrailerResolver

/** One-shot purge of the persisted trailer cache; the done flag is set
 *  even when the purge fails. */
fun purgeTrailerCacheOnce(
    prefs: SharedPreferences,
    purgeKey: String,
    app: EricTvInstallerApp,
) {
    runCatching { TrailerResolver.purgePersistedCache(app) }
    prefs.edit().putBoolean(purgeKey, true).apply()
}
