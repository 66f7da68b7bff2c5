/*
 * Reads playlist-scoped sync timestamps from SharedPreferences, with a fallback to the unscoped
 * keys. It also decides whether a playlist's cached Room catalog is complete enough to use at
 * startup, and clears a playlist's XMLTV guide state. The startup check loads the saved playlists
 * and checks the Room database file and row counts. If the atomic completion flags are missing, it
 * gathers per-type evidence for CatalogGuardrails and, when promotion is allowed, writes those
 * flags so the next check takes the fast path. The XMLTV invalidation removes preference keys
 * first, then clears disk and in-memory guide state, then updates the caller's active sync value
 * through the supplied callbacks.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.XtreamRoomRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uses the value under "<base>_<trimmed id>" when it is positive, and otherwise the value under
 * the base key. For example, base "live_last_sync_ms" and id " 42 " read "live_last_sync_ms_42",
 * and a 0 or missing value there falls back to "live_last_sync_ms". A null or blank id reads only
 * the base key, and missing keys give 0.
 */
internal fun appRootReadPlaylistScopedSyncMs(
    prefs: android.content.SharedPreferences,
    base: String,
    playlistId: String?,
): Long {
    val normalizedId = playlistId?.trim().orEmpty()
    val scoped = if (normalizedId.isBlank()) 0L else prefs.getLong("${base}_$normalizedId", 0L)
    return if (scoped > 0L) {
        scoped
    } else {
        prefs.getLong(base, 0L)
    }
}

/**
 * Treats a worker run that was attempted the same as a completed sync, so the later of the two
 * wins. For example, completed 1000 and attempted 1500 give 1500. Each key falls back to its
 * unscoped form on its own.
 */
internal fun appRootReadPlaylistScopedAppliedMs(
    prefs: android.content.SharedPreferences,
    typePrefix: String,
    playlistId: String?,
): Long {
    val completed = appRootReadPlaylistScopedSyncMs(prefs, "${typePrefix}_last_sync_ms", playlistId)
    val attempted = appRootReadPlaylistScopedSyncMs(prefs, "${typePrefix}_last_worker_run_ms", playlistId)
    return maxOf(completed, attempted)
}

/**
 * A null or blank id returns false without touching IO. The rest runs on Dispatchers.IO because it
 * queries Room DAOs and commits preferences synchronously.
 */
internal suspend fun appRootHasCachedStartupCatalog(
    context: Context,
    prefs: android.content.SharedPreferences,
    playlistId: String?,
): Boolean {
    val normalizedId = playlistId?.trim().orEmpty()
    if (normalizedId.isBlank()) return false

    return withContext(Dispatchers.IO) {
        // Any failure while inspecting the cached catalog counts as "no usable cache".
        runCatching {
            fun categoryStamp(type: String, categoryId: Int): Long =
                prefs.getLong("${type}_category_last_sync_${categoryId}_$normalizedId", 0L)

            val playlists = XtreamPlaylists.load(prefs)
            // Every character other than a letter, digit or underscore becomes "_", and the result
            // names the database file.
            val storeKey = Regex("""[^a-zA-Z0-9_]""").replace(normalizedId, "_")
            val playlistRecord = playlists.singleOrNull { it.id.trim() == normalizedId }
            // Different ids can collapse to one store key, such as "a-b" and "a.b" both becoming
            // "a_b", and would then share a file. The cache is therefore rejected unless exactly
            // one playlist maps to this key.
            val sameStoreCount = playlists.count {
                Regex("""[^a-zA-Z0-9_]""").replace(it.id.trim(), "_") == storeKey
            }
            if (
                playlistRecord == null ||
                sameStoreCount != 1 ||
                playlistRecord.server.isBlank() ||
                playlistRecord.username.isBlank() ||
                playlistRecord.password.isBlank()
            ) return@runCatching false

            // A missing database file means no cache, and the function returns before any DAO is
            // opened.
            val dbFile = context.getDatabasePath("iptv_room_${storeKey}.db")
            if (!dbFile.exists()) return@runCatching false

            val repo = XtreamRoomRepository(AppDatabase.get(context, normalizedId))
            val dao = repo.dao()
            val liveRows = dao.countActiveStreams("LIVE")
            val vodRows = dao.countActiveStreams("VOD")
            val seriesRows = dao.countActiveStreams("SERIES")
            val liveCompleteKey = "live_catalog_atomic_v2_$normalizedId"
            val vodCompleteKey = "vod_catalog_atomic_v2_$normalizedId"
            val seriesCompleteKey = "series_catalog_atomic_v2_$normalizedId"
            val liveAtomicComplete = prefs.getBoolean(liveCompleteKey, false)
            val vodAtomicComplete = prefs.getBoolean(vodCompleteKey, false)
            val seriesAtomicComplete = prefs.getBoolean(seriesCompleteKey, false)
            // A recorded last full item count of 0 means the last full sync was empty, so zero
            // rows can still count as complete. The default of -1 means no count was ever
            // recorded.
            val vodLegacyEmptyComplete =
                prefs.getInt("vod_last_full_item_count_$normalizedId", -1) == 0
            val seriesLegacyEmptyComplete =
                prefs.getInt("series_last_full_item_count_$normalizedId", -1) == 0
            // Fast path: live must have rows, while VOD and series need either rows or a recorded
            // empty full sync. All three atomic flags must also be set.
            if (
                liveRows > 0 &&
                (vodRows > 0 || vodLegacyEmptyComplete) &&
                (seriesRows > 0 || seriesLegacyEmptyComplete) &&
                liveAtomicComplete &&
                vodAtomicComplete &&
                seriesAtomicComplete
            ) {
                return@runCatching true
            }

            // Full catalogues are committed in one Room transaction (replaceAllStreams), so no
            // half-written stage can be left behind.
            val hasInterruptedAtomicStage = false

            val liveCategories = dao.getCategories("LIVE")
            val vodCategories = dao.getCategories("VOD")
            val seriesCategories = dao.getCategories("SERIES")
            val liveCategoryIds = liveCategories.map { it.id }.toSet()
            val vodCategoryIds = vodCategories.map { it.id }.toSet()
            val seriesCategoryIds = seriesCategories.map { it.id }.toSet()

            val activeLiveCategoryIds = dao.getActiveCategoryIds("LIVE")
            val activeVodCategoryIds = dao.getActiveCategoryIds("VOD")
            val activeSeriesCategoryIds = dao.getActiveCategoryIds("SERIES")
            val activeLiveSet = activeLiveCategoryIds.toSet()
            val activeVodSet = activeVodCategoryIds.toSet()
            val activeSeriesSet = activeSeriesCategoryIds.toSet()

            val startupSyncMs = prefs.getLong("startup_sync_last_ms_$normalizedId", 0L)
            // Live evidence carries no empty-complete flag and no per-category stamp check, unlike
            // VOD and series. Known active categories require a non-empty active set lying wholly
            // inside the category table. Having active streams in every category requires the two
            // sets to be equal.
            val liveEvidence = LegacyCatalogTypeEvidence(
                liveRows,
                liveCategories.size,
                prefs.getLong("live_last_sync_ms_$normalizedId", 0L),
                prefs.contains(liveCompleteKey),
                liveAtomicComplete,
                allActiveCategoriesKnown =
                    activeLiveCategoryIds.isNotEmpty() &&
                        activeLiveCategoryIds.all { it in liveCategoryIds },
                allCategoriesHaveActiveStreams = activeLiveSet == liveCategoryIds,
                activeWithoutCategoryCount = dao.countActiveStreamsWithoutCategory("LIVE"),
            )

            val vodLegacyCompleteKey =
                CatalogGuardrails.legacyCatalogCompleteKey("vod", normalizedId)
            // Per-category stamps require every VOD category to have a positive
            // "vod_category_last_sync_<id>_<playlist>" value, and an empty category set fails this
            // check.
            val vodEvidence = LegacyCatalogTypeEvidence(
                vodRows,
                vodCategories.size,
                prefs.getLong("vod_last_sync_ms_$normalizedId", 0L),
                prefs.contains(vodCompleteKey),
                vodAtomicComplete,
                vodLegacyEmptyComplete,
                prefs.getBoolean(vodLegacyCompleteKey, false),
                activeVodCategoryIds.isNotEmpty() &&
                    activeVodCategoryIds.all { it in vodCategoryIds },
                activeVodSet == vodCategoryIds,
                vodCategoryIds.isNotEmpty() &&
                    vodCategoryIds.all { categoryStamp("vod", it) > 0L },
                dao.countActiveStreamsWithoutCategory("VOD"),
            )

            val seriesLegacyCompleteKey =
                CatalogGuardrails.legacyCatalogCompleteKey("series", normalizedId)
            val seriesEvidence = LegacyCatalogTypeEvidence(
                seriesRows,
                seriesCategories.size,
                prefs.getLong("series_last_sync_ms_$normalizedId", 0L),
                prefs.contains(seriesCompleteKey),
                seriesAtomicComplete,
                seriesLegacyEmptyComplete,
                prefs.getBoolean(seriesLegacyCompleteKey, false),
                activeSeriesCategoryIds.isNotEmpty() &&
                    activeSeriesCategoryIds.all { it in seriesCategoryIds },
                activeSeriesSet == seriesCategoryIds,
                seriesCategoryIds.isNotEmpty() &&
                    seriesCategoryIds.all { categoryStamp("series", it) > 0L },
                dao.countActiveStreamsWithoutCategory("SERIES"),
            )

            // The two leading true values and the constant interrupted-stage flag are passed as
            // they stand, together with the last startup sync time.
            val legacyEvidence = LegacyStartupCatalogEvidence(
                true,
                true,
                hasInterruptedAtomicStage,
                startupSyncMs,
                liveEvidence,
                vodEvidence,
                seriesEvidence,
            )

            // A rejection returns false with no preferences changed. Otherwise the flags and item
            // counts are written with commit(), and its success result becomes the return value.
            // This makes later calls pass the fast path.
            if (!CatalogGuardrails.canPromoteLegacyStartupCatalog(legacyEvidence)) {
                return@runCatching false
            }

            // Promote the legacy catalog to the atomic format.
            prefs.edit()
                .putBoolean(liveCompleteKey, true)
                .putBoolean(vodCompleteKey, true)
                .putBoolean(seriesCompleteKey, true)
                .putInt("vod_last_full_item_count_$normalizedId", vodRows)
                .putInt("series_last_full_item_count_$normalizedId", seriesRows)
                .putBoolean("legacy_atomic_migration_v1_$normalizedId", true)
                .commit()
        }.getOrDefault(false)
    }
}

/**
 * Does nothing for a null or blank id.
 */
internal fun appRootInvalidateXmltvCacheForPlaylist(
    prefs: android.content.SharedPreferences,
    xmlEpgStore: XmlTvEpgStore,
    playlistId: String?,
    activePlaylistId: String?,
    clearDiskCache: Boolean = false,
    readActiveXmltvSyncMs: () -> Long,
    setActiveXmltvSyncMs: (Long) -> Unit,
    clearActiveTransientEpgCache: () -> Unit,
) {
    val normalizedId = playlistId?.trim().orEmpty()
    if (normalizedId.isBlank()) return
    val editor = prefs.edit()
        .remove("xmltv_last_day_$normalizedId")
        .remove("xmltv_last_url_$normalizedId")
        .remove("xmltv_last_sync_ms_$normalizedId")
    // After the scoped key is removed, reads for the active playlist fall back to the unscoped
    // "xmltv_last_sync_ms". That key is therefore cleared too, but only for the active playlist.
    if (activePlaylistId == normalizedId) {
        editor.remove("xmltv_last_sync_ms")
    }
    // apply() updates the in-memory preferences at once, so the reread further down already sees
    // the removed keys.
    editor.apply()
    if (clearDiskCache) {
        // Errors from clearing the disk cache are ignored, since the preference keys are already
        // gone.
        runCatching { xmlEpgStore.clearDiskCache(normalizedId) }
    }
    // The in-memory store is cleared only when it holds this playlist, so another playlist's
    // loaded guide is kept.
    if (xmlEpgStore.loadedForPlaylistId == normalizedId) {
        xmlEpgStore.clear()
    }
    if (activePlaylistId == normalizedId) {
        // Re-reads through the caller's reader after the keys are removed and passes that value to
        // the caller's setter. Errors from clearing the transient guide cache are then ignored.
        setActiveXmltvSyncMs(readActiveXmltvSyncMs())
        runCatching { clearActiveTransientEpgCache() }
    }
}
