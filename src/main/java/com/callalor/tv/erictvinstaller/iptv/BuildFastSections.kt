/*
 * Builds the home screen rows for one profile and playlist on the IO dispatcher. Ten row builders
 * share the preferences, favorites, playbacks and catalog DAO, and all start at once inside a
 * coroutineScope. Their results are then awaited one by one in a fixed display order, so the
 * section order never depends on which builder finishes first. Rows that come back empty are
 * dropped. The list is then handed to decorateMediaFavoriteBadges, and its result is returned.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Construit les rails de l'accueil (favoris, en cours, récents, derniers ajouts) depuis le catalogue local,
 * puis applique les badges favoris.
 */
suspend fun HomeEngine.buildFast(
    prefs: SharedPreferences,
    profileId: String,
    playlistId: String,
    favorites: List<FavoriteEntity>,
    playbacks: List<PlaybackEntity>,
    catalogDao: IptvDao
): List<HomeSection> = withContext(Dispatchers.IO) {

    // Recent live and radio ids are read before the builders start, then passed to liveRow and
    // radioRow as plain lists.
    val recentLiveIds = RecentlyPlayedStore.getIds(prefs, profileId, ContentType.LIVE, playlistId)
    val recentRadioIds = RecentlyPlayedStore.getIds(prefs, profileId, ContentType.RADIO, playlistId)

    // Only the sequential awaits below add to this list, and they run in the scope's own
    // coroutine, so no async child writes to it.
    val sections = ArrayList<HomeSection>()

    // Rows are loaded in parallel, then appended in display order
    coroutineScope {
        // coroutineScope waits for every child to finish. If one throws, it cancels the others and
        // rethrows, so a single failing row fails the whole build.
        val favoriteMoviesD = async { FavoriteMoviesLoader(prefs, profileId, favorites, catalogDao).load() }
        val favoriteSeriesD = async { FavoriteSeriesLoader(prefs, profileId, favorites, catalogDao).load() }
        val favoriteLiveD = async { HomeEngine.buildFavoriteLive(prefs, profileId, catalogDao) }
        val favoriteRadioD = async { HomeEngine.buildFavoriteRadio(prefs, profileId, catalogDao) }
        val continueMoviesD = async { HomeEngine.continueMovies(playbacks, catalogDao) }
        val continueSeriesD = async { HomeEngine.continueSeries(playbacks, catalogDao, prefs, profileId, playlistId) }
        val liveRowD = async { HomeEngine.liveRow(prefs, profileId, recentLiveIds, catalogDao) }
        val latestMoviesD = async { HomeEngine.latestMovies(catalogDao) }
        val latestSeriesD = async { HomeEngine.latestSeries(catalogDao) }
        val radioRowD = async { HomeEngine.radioRow(prefs, profileId, recentRadioIds, catalogDao) }

        // 1) Favorites first
        favoriteMoviesD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("favorites_vod", "Mes favoris - Films", it) }
        // A row becomes a section only if it is not empty. For example, if this list is empty,
        // favorites_live directly follows favorites_vod.
        favoriteSeriesD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("favorites_series", "Mes favoris - Séries", it) }
        favoriteLiveD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("favorites_live", "Mes favoris - Chaînes TV", it) }
        favoriteRadioD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("favorites_radio", "Mes favoris - Radios", it) }

        // 2) Recently watched next (continue)
        continueMoviesD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("continue_vod", "Films · En cours", it) }
        continueSeriesD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("continue_series", "Séries · En cours", it) }

        // 3) Recently played live channels
        liveRowD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("recent_live", "TV · Dernières chaînes", it) }

        // 4) Recently added
        latestMoviesD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("latest_vod", "Films · Derniers ajoutés", it) }
        latestSeriesD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("latest_series", "Séries · Dernières ajoutées", it) }

        // 5) Recently played radios
        radioRowD.await().takeIf { it.isNotEmpty() }?.let { sections += HomeSection("radio", "Audio · Dernières radios", it) }
    }

    // This runs after coroutineScope returns, so badges are applied to the complete list of
    // sections.
    HomeEngine.decorateMediaFavoriteBadges(prefs, profileId, favorites, playbacks, sections)
}
