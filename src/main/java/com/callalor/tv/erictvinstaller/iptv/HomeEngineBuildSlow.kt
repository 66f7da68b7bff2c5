/*
 * Builds the slower home-screen sections for a profile and playlist, reusing a persisted copy when
 * the last full build is under two hours old and neither the VOD nor the series catalog has synced
 * since. Otherwise it runs the seven section builders concurrently and collects their results in a
 * fixed order, skipping empty lists and keys already in existingKeys. It then persists the list
 * and stamps the debounce time. Every returned list, cached or fresh, passes through
 * decorateMediaFavoriteBadges last.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.math.max

/**
 * Extrait de HomeEngine.kt.
 * Les fonctions de section du build "slow".
 */
internal suspend fun HomeEngine.buildSlow(
    profileId: String,
    playlistName: String,
    playlistId: String?,
    prefs: SharedPreferences,
    cachedSlowSections: List<HomeSection>? = null,
    existingKeys: Set<String>,
    favorites: List<FavoriteEntity>,
    playbacks: List<PlaybackEntity>,
    catalogDao: IptvDao
): List<HomeSection> {
    // The debounce timestamp is keyed per profile and playlist name, so each pair has its own
    // two-hour window.
    val debounceKey = HomeEngine.buildSlowDebounceKey(profileId, playlistName)
    val prevMs = HomeEngine.getLastBuildSlowAtMs(debounceKey)
    val now = System.currentTimeMillis()

    // Debounce de 2 h entre deux calculs complets.
    if (prevMs > 0 && now - prevMs < 7_200_000L) {
        // Avant de servir le cache slow, vérifier que le catalogue n'a pas été synced
        // après le dernier calcul (vod/series last sync > debounce prev). Si oui,
        // ignorer le cache et laisser le bloc compute régénérer (sinon on reste bloqué
        // sur des sections vides/figées jusqu'à la fin du debounce après un sync).
        // Sans playlistId, le cache n'est pas servi.
        val catalogFresh = !playlistId.isNullOrBlank() && (
            max(
                prefs.getLong("vod_last_sync_ms_$playlistId", 0L),
                prefs.getLong("series_last_sync_ms_$playlistId", 0L)
            ).let { vodSync -> vodSync <= prevMs }
        )
        // Example: the last full build was at prevMs 1000 and series synced at 1500, so the max is
        // 1500 > 1000, catalogFresh is false and everything is rebuilt. If no sync was ever
        // recorded, both reads give 0 and the cache is allowed.
        if (catalogFresh) {
            // A non-empty in-memory list from the caller wins over reading the persisted copy from
            // prefs.
            val cached = cachedSlowSections?.takeIf { it.isNotEmpty() }
                ?: HomeEngine.readCachedSlowSections(prefs, profileId, playlistName, existingKeys)
            // An empty cache falls through to the full compute below.
            if (cached.isNotEmpty()) {
                // Rafraîchissement quotidien de la section "ai_selection".
                val sections = if (!existingKeys.contains("ai_selection"))
                    // The cached path re-persists the list but never updates the debounce
                    // timestamp, so the window still counts from the last full compute.
                    HomeEngine.refreshDailyAiSection(prefs, profileId, favorites, playbacks, catalogDao, cached)
                        .also { HomeEngine.persistSlowSections(prefs, profileId, playlistName, it) }
                else
                    cached
                    .also { HomeEngine.persistSlowSections(prefs, profileId, playlistName, it) }
                return HomeEngine.decorateMediaFavoriteBadges(prefs, profileId, favorites, playbacks, sections)
            }
        }
    }

    val sections = mutableListOf<HomeSection>()
    // coroutineScope returns only after all seven builders finish; a failure in one cancels the
    // others and is rethrown.
    coroutineScope {
        val aiSelectionD = async { HomeEngine.buildAiSelectionSection(prefs, catalogDao) }
        val recoMoviesD = async { HomeEngine.buildRecommendedMoviesSection(favorites, playbacks, catalogDao) }
        val recoSeriesD = async { HomeEngine.buildRecommendedSeriesSection(favorites, playbacks, catalogDao) }
        val efRecoMoviesD = async { HomeEngine.buildEforyouRecoVodSection(prefs, catalogDao, playlistId) }
        val efRecoSeriesD = async { HomeEngine.buildEforyouRecoSeriesSection(prefs, catalogDao, playlistId) }
        val tmdbMoviesD = async { HomeEngine.buildTmdbTopMoviesSection(prefs, catalogDao, playlistId) }
        val tmdbSeriesD = async { HomeEngine.buildTmdbTopSeriesSection(prefs, catalogDao, playlistId) }

        // Results are awaited in a fixed order, so section order stays the same however fast each
        // builder finishes; keys already in existingKeys and empty lists are dropped.
        aiSelectionD.await()?.let { if (!existingKeys.contains("ai_selection")) sections.add(it) }
        recoMoviesD.await().takeIf { it.isNotEmpty() }?.let {
            if (!existingKeys.contains("reco_vod"))
                sections.add(HomeSection("reco_vod", "Recommandés pour vous · Films", it))
        }
        recoSeriesD.await().takeIf { it.isNotEmpty() }?.let {
            if (!existingKeys.contains("reco_series"))
                sections.add(HomeSection("reco_series", "Recommandées pour vous · Séries", it))
        }
        efRecoMoviesD.await().takeIf { it.isNotEmpty() }?.let {
            if (!existingKeys.contains("ef_reco_vod"))
                sections.add(HomeSection("ef_reco_vod", "Nos recommandations · Films", it))
        }
        efRecoSeriesD.await().takeIf { it.isNotEmpty() }?.let {
            if (!existingKeys.contains("ef_reco_series"))
                sections.add(HomeSection("ef_reco_series", "Nos recommandations · Séries", it))
        }
        tmdbMoviesD.await().takeIf { it.isNotEmpty() }?.let {
            if (!existingKeys.contains("tmdb_movies"))
                sections.add(HomeSection("tmdb_movies", "Top Films (TMDB)", it))
        }
        tmdbSeriesD.await().takeIf { it.isNotEmpty() }?.let {
            if (!existingKeys.contains("tmdb_series"))
                sections.add(HomeSection("tmdb_series", "Top Séries (TMDB)", it))
        }
    }

    // Only a non-empty result is persisted and stamps the debounce time, so an empty build does
    // not start a new two-hour window.
    return (if (sections.isNotEmpty()) {
        HomeEngine.persistSlowSections(prefs, profileId, playlistName, sections)
        HomeEngine.setLastBuildSlowAtMs(debounceKey, System.currentTimeMillis())
        sections
    } else {
        emptyList()
    }).let { HomeEngine.decorateMediaFavoriteBadges(prefs, profileId, favorites, playbacks, it) }
}
