/*
 * Reads the cached home sections for a profile and optional scope through HomeEngine and returns
 * its result as is, null included.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal suspend fun readCachedHome(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    homeCacheScope: String?
): List<HomeSection>? {
    return HomeEngine.readCachedHomeSections(prefs, activeUserProfileId, homeCacheScope)
}
