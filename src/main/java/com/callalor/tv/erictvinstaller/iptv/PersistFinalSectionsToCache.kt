/*
 * Hands the final home sections for a profile and its optional cache scope to
 * HomeEngine.persistHomeSections, with every argument passed unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal suspend fun persistFinalSectionsToCache(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    homeCacheScope: String?,
    finalSectionsToPersist: List<HomeSection>
) {
    HomeEngine.persistHomeSections(prefs, activeUserProfileId, homeCacheScope, finalSectionsToPersist)
}
