package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Charge les sections "slow" depuis le cache local, en transmettant les clés
 * des sections rapides.
 */
internal suspend fun loadCachedSlowSections(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    homeCacheScope: String,
    fastKeys: Set<String>,
): List<HomeSection> = HomeEngine.readCachedSlowSections(
    prefs,
    activeUserProfileId,
    homeCacheScope,
    fastKeys
)
