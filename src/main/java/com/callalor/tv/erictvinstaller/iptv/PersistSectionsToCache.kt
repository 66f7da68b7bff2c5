/*
 * Delegates storing home sections for a profile and optional cache scope to
 * HomeEngine.persistHomeSections, with all four arguments passed through as given.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal suspend fun persistSectionsToCache(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    homeCacheScope: String?,
    sectionsToPersist: List<HomeSection>
) {
    HomeEngine.persistHomeSections(prefs, activeUserProfileId, homeCacheScope, sectionsToPersist)
}
