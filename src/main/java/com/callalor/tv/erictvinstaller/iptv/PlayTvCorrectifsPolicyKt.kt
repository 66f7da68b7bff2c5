@file:JvmName("PlayTvCorrectifsPolicyKt")

package com.callalor.tv.erictvinstaller.iptv

// Keys du cache affiche Play TV purgees a la deconnexion du compte (build Play Store seulement).
val PLAY_SHOWCASE_CACHE_KEYS = setOf(
    "tmdb_popular_movies_json",
    "tmdb_popular_series_content_v1_json",
    "tmdb_popular_series_json",
    "tmdb_upcoming_backdrops_json",
)

/**
 * The attempt and success stamps are purged together with the cached JSON keys above, under the
 * same Play Store condition.
 */
val PLAY_SHOWCASE_REFRESH_STAMP_KEYS = setOf(
    "tmdb_popular_movies_attempt_v2",
    "tmdb_popular_movies_success_v2",
    "tmdb_popular_series_attempt_v2",
    "tmdb_popular_series_success_v2",
)

/**
 * Returns false for any key outside both sets, and for every key when playStore is false.
 */
fun accountDisconnectPurgesShowcaseCache(key: String, playStore: Boolean = true): Boolean =
    playStore && (key in PLAY_SHOWCASE_CACHE_KEYS || key in PLAY_SHOWCASE_REFRESH_STAMP_KEYS)

// La page Reglages garde son apparence geree TANT QUE le mode gere a distance OU le build Play Store
// la compose.
fun settingsPanelUsesManagedLayout(remoteManaged: Boolean, playStore: Boolean = true): Boolean =
    remoteManaged || playStore
