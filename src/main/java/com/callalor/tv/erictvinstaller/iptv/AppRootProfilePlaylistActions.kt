/*
 * Clears the catalogue and sync state left by one account so that another can start clean, and
 * holds the preferences and server state that account login reads. The purge runs on the IO
 * dispatcher inside runCatching, so an exception at any step comes back as a failed Result instead
 * of being thrown. It works in a fixed order: it normalises the ids, asks WorkManager to cancel
 * the catalogue workers, then enters the coordinator's exclusive reset. Inside the reset it waits
 * for those cancellations, empties the user and catalogue databases, and finally removes the
 * matching preference keys.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Operation
import androidx.work.WorkManager
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamCatalogSyncCoordinator
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import com.callalor.tv.erictvinstaller.iptv.db.XtreamRoomRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val ACCOUNT_CATALOG_PREF_PREFIXES = listOf(
    "first_control_pending_at_ms",
    "startup_sync_last_ms_",
    "live_last_sync_ms",
    "vod_last_sync_ms",
    "series_last_sync_ms",
    "live_last_full_success_ms",
    "radio_last_full_success_ms",
    "radio_last_check_ms",
    "vod_last_full_success_ms",
    "series_last_full_success_ms",
    "live_last_full_item_count",
    "vod_last_full_item_count",
    "series_last_full_item_count",
    "live_catalog_atomic_v2",
    "radio_catalog_atomic_v2",
    "vod_catalog",
    "series_catalog",
    "legacy_atomic_migration_v1_",
    "vod_category_last_sync_",
    "series_category_last_sync_",
    "live_pending_",
    "vod_pending_",
    "series_pending_",
    "live_shrink_candidate_",
    "radio_shrink_candidate_",
    "vod_shrink_candidate_",
    "series_shrink_candidate_",
    "vod_initial_fallback_",
    "series_initial_fallback_",
    // Transient EPG scheduler state.
    "xmltv_"
)

/** Global catalogue keys that are removed on an account change. */
private val ACCOUNT_GLOBAL_CATALOG_KEYS = setOf(
    "live_last_sync_ms",
    "vod_last_sync_ms",
    "series_last_sync_ms",
    "live_last_full_success_ms",
    "radio_last_full_success_ms",
    "radio_last_check_ms",
    "vod_last_full_success_ms",
    "series_last_full_success_ms",
    "live_last_full_item_count",
    "vod_last_full_item_count",
    "series_last_full_item_count",
    "live_catalog_atomic_v2",
    "radio_catalog_atomic_v2",
    "vod_catalog_atomic_v2",
    "series_catalog_atomic_v2",
    "xmltv_last_sync_ms",
    "xmltv_pending_force",
    "xmltv_pending_requested_at_ms",
    "xmltv_pending_serial"
)

/** Removes catalogue and sync state of the given playlists and profiles on an account change. */
internal suspend fun purgeCatalogStateForAccountChange(
    context: Context,
    prefs: SharedPreferences,
    playlistIds: Collection<String>,
    userProfileIds: Collection<String>
): Result<Unit> = withContext(Dispatchers.IO) { runCatching<Unit> {
    // Ids are trimmed, blank ones are dropped and repeats removed, so [" a", "a", ""] becomes
    // ["a"]; with no valid ids nothing is cleared per playlist or scope, but workers are still
    // cancelled and preference keys are still removed.
    val playlistKeys = playlistIds.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct()
    val profileKeys = userProfileIds.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct()
    // Each profile is paired with each playlist, so 2 profiles and 3 playlists give up to 6 scope
    // ids; distinct drops any id that UserDataScope.id returns for more than one pair.
    val scopeKeys = profileKeys
        .flatMap { profileId -> playlistKeys.map { playlistId -> UserDataScope.id(profileId, playlistId) } }
        .distinct()

    val workManager = WorkManager.getInstance(context)
    // Cancel every catalogue worker first and keep the operations so the reset can wait for them.
    val cancelOperations = buildList<Operation> {
        // Tag cancellations cover every worker carrying that tag, while the unique-name
        // cancellations below target named one-shot and periodic chains.
        add(workManager.cancelAllWorkByTag("LIVE"))
        add(workManager.cancelAllWorkByTag("VOD"))
        add(workManager.cancelAllWorkByTag("SERIES"))
        add(workManager.cancelAllWorkByTag("XMLTV"))
        add(workManager.cancelUniqueWork("xtream_force_now"))
        add(workManager.cancelUniqueWork("xtream_oneshot_live"))
        add(workManager.cancelUniqueWork("xtream_oneshot_vod"))
        add(workManager.cancelUniqueWork("xtream_oneshot_series"))
        add(workManager.cancelUniqueWork("xtream_oneshot_xmltv"))
        add(workManager.cancelUniqueWork("xtream_live_2h"))
        add(workManager.cancelUniqueWork("xtream_vod_daily"))
        add(workManager.cancelUniqueWork("xtream_series_daily"))
        add(workManager.cancelUniqueWork("xtream_xmltv_12h"))
        add(workManager.cancelUniqueWork("xtream_periodic_xmltv"))
        add(workManager.cancelUniqueWork("xtream_periodic_xmltv_6h"))
        add(workManager.cancelUniqueWork("xtream_xmltv_catchup"))
    }

    // Wait for the cancelled workers, then reset the catalogue while holding the exclusive lock.
    XtreamCatalogSyncCoordinator.withExclusiveCatalogReset(playlistKeys) {
        // get() blocks the IO thread until each cancellation has been applied; if one throws, the
        // runCatching above turns it into a failed Result and no tables or keys are cleared.
        cancelOperations.forEach { it.result.get() }
        // Each profile and playlist scope loses its user rows, and each playlist its catalogue
        // database rows.
        scopeKeys.forEach { scopeId -> UserDatabase.get(context, scopeId).clearAllTables() }
        // Passing every ContentType entry clears the cached catalogue of all content kinds for the
        // playlist, not just one.
        playlistKeys.forEach { playlistId ->
            XtreamRoomRepository(AppDatabase.get(context, playlistId)).clearCatalogCacheForTypes(ContentType.entries)
        }

        // These keys carry a dynamic suffix, so they are found by scanning every stored key rather
        // than listed by name.
        val dynamicCategoryKeys = prefs.all.keys.filter { key ->
            key.startsWith("first_control_pending_at_ms") ||
                key.startsWith("startup_sync_last_ms_") ||
                key.startsWith("xmltv_") ||
                key.startsWith("vod_category_last_sync_") ||
                key.startsWith("series_category_last_sync_") ||
                key.startsWith("vod_initial_fallback_") ||
                key.startsWith("series_initial_fallback_") ||
                key.startsWith("legacy_atomic_migration_v1_") ||
                key.startsWith("live_pending_") ||
                key.startsWith("vod_pending_") ||
                key.startsWith("series_pending_") ||
                key.startsWith("live_shrink_candidate_") ||
                key.startsWith("radio_shrink_candidate_") ||
                key.startsWith("vod_shrink_candidate_") ||
                key.startsWith("series_shrink_candidate_")
        }
        // Both sets of keys are removed in one edit, and removing a key that is absent or already
        // removed does nothing; apply() updates the in-memory preferences at once and writes to
        // disk in the background, so the function can return success before that write ends.
        prefs.edit().apply {
            ACCOUNT_GLOBAL_CATALOG_KEYS.forEach(::remove)
            dynamicCategoryKeys.forEach(::remove)
            apply()
        }
    }
    }
}

/** Profils et abonnements : préférences et serveur actifs, lus par la connexion au compte. */
internal class AppRootProfilePlaylistActions(
    val prefs: SharedPreferences,
    val serverState: AppRootServerState,
)
