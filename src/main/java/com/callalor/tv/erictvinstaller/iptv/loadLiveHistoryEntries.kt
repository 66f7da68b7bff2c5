/*
 * Builds the live-channel history for the active profile and playlist. It takes up to 50 recent
 * live entries and loads their catalog rows in one query. It drops entries with no row, entries
 * hidden by the visibility filter and entries hidden as adult content. Hidden entries are also
 * deleted from the recent store, so later loads skip them; missing rows are only skipped. Each
 * kept entry carries the current EPG program title.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun loadLiveHistoryEntries(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    catalogDao: IptvDao,
    uiState: AppRootUiState,
    xmlEpgStore: XmlTvEpgStore,

): List<PlayerLiveHistoryEntry> {
    val recents = RecentlyPlayedStore.getItems(
        prefs,
        activeUserProfileId,
        ContentType.LIVE,
        activePlaylistId
    ).take(50)
    // Returning early means an empty history makes no database query.
    if (recents.isEmpty()) return emptyList()
    // Keyed by id so each recent entry finds its row; ids with no row are skipped below.
    val entities = catalogDao.getStreamsByIds("LIVE", recents.map { it.id }).associateBy { it.id }
    appRootUnlockedCategoryTargetIds(uiState.unlockedParentalCategories, ContentType.LIVE)
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)

    // mapNotNull keeps the order of recents, so kept entries stay in the store's order.
    return recents.mapNotNull { recent ->
        val entity = entities[recent.id] ?: return@mapNotNull null

        ContentVisibilityFilter.isVisible(visibility, entity).also { visible ->
            if (!visible) {
                RecentlyPlayedStore.remove(
                    prefs,
                    activeUserProfileId,
                    ContentType.LIVE,
                    recent.id,
                    activePlaylistId
                )
                return@mapNotNull null
            }
        }

        ParentalContentFilter.isStreamEntityAdultHidden(
            prefs,
            activeUserProfileId,
            catalogDao,
            entity
        ).also { hidden ->
            if (hidden) {
                RecentlyPlayedStore.remove(
                    prefs,
                    activeUserProfileId,
                    ContentType.LIVE,
                    recent.id,
                    activePlaylistId
                )
                return@mapNotNull null
            }
        }

        PlayerLiveHistoryEntry(
            id = entity.id,
            name = entity.name,
            logoUrl = entity.icon,
            currentProgramTitle = xmlEpgStore.getCurrentProgram(
                entity.epgChannelId,
                entity.name
            )?.title,
            playedAtMs = recent.playedAtMs,
        )
    }
}
