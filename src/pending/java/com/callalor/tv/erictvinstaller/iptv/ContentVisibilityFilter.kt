package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/** Sections d'accueil en cache, filtrées selon la visibilité du profil ; liste vide en cas d'erreur. */
fun appRootReadVisibleCachedHomeSections(
    prefs: SharedPreferences,
    profileId: String?,
    playlistName: String?,
    activePlaylistId: String?
): List<HomeSection> =
    runCatching {
        // Settings are keyed by playlist id but the cache by name; any failure here yields an
        // empty list.
        val settings = ContentVisibilityFilter.load(prefs, profileId, activePlaylistId)
        val cached = HomeEngine.readCachedHomeSections(prefs, profileId, playlistName)
        ContentVisibilityFilter.filterHomeSections(settings, cached)
    }.getOrDefault(emptyList())
