/*
 * Wipes everything stored on the device for profiles and playlists, and both public entry points
 * run the same steps. It reads profile and playlist ids from shared preferences and builds every
 * data scope from them. It then purges the scoped and unscoped databases and the disk caches on
 * the IO dispatcher. After that it bumps the reset epoch on the main thread, clears the in-memory
 * caches, and removes the related preference keys. Most steps are wrapped in runCatching, so one
 * failing step does not stop the ones after it.
 */
package com.callalor.tv.erictvinstaller.iptv.approot.profiledata

import android.content.Context
import android.util.Log
import coil.Coil
import com.callalor.tv.erictvinstaller.iptv.CatalogIndexHolder
import com.callalor.tv.erictvinstaller.iptv.DatabaseResetEpoch
import com.callalor.tv.erictvinstaller.iptv.HomeEngine
import com.callalor.tv.erictvinstaller.iptv.ProfileBoxSubscriptionStore
import com.callalor.tv.erictvinstaller.iptv.SportsChannelIndexHolder
import com.callalor.tv.erictvinstaller.iptv.TvUserPreferencesStore
import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import com.callalor.tv.erictvinstaller.iptv.UserProfiles
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import com.callalor.tv.erictvinstaller.iptv.XtreamPlaylists
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileSyncV2Manager
import com.callalor.tv.erictvinstaller.iptv.sync.cancelFirstInstallControl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Réinitialise les données locales (bases, caches, préférences) après suppression des données de profil.
 */
internal suspend fun resetLocalDataAfterProfileDataDelete(context: Context) {
    resetLocalProfileAndCacheData(context)
}

/**
 * Réinitialisation de l'appareil : nettoyage local identique à celui de la suppression des données ci-dessus.
 */
internal suspend fun resetLocalDataAfterDeviceReset(context: Context) {
    resetLocalProfileAndCacheData(context)
}

/**
 * The order matters: ids are read from preferences before any key is removed, because the later
 * edits erase the data that the scope list is built from.
 */
private suspend fun resetLocalProfileAndCacheData(context: Context) {
    // The same preferences file is used for loading profiles and playlists, for
    // TvUserPreferencesStore, and for the key purge at the end.
    val prefs = context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    val profiles = UserProfiles.load(prefs)
    // Blank ids are dropped and duplicates collapsed, so a blank id never becomes a purge scope.
    val profileIds = profiles.map { it.id }.filter { it.isNotBlank() }.distinct()
    val playlistIds = XtreamPlaylists.load(prefs).map { it.id }.filter { it.isNotBlank() }.distinct()

    // Example: profile "p1" with subscription "s1" and playlists "a" and "b" gives the scopes p1,
    // a, b, id(p1, s1), id(p1, a) and id(p1, b); the set removes repeats.
    val scopes = buildSet {
        // Scopes de base à purger : profils et playlists.
        addAll(profileIds)
        addAll(playlistIds)
        // Combinaisons profil + abonnement et profil + playlist.
        profiles.forEach { p ->
            val pid = p.id.trim()
            // The profile id is trimmed here, and a profile with a blank id adds no combined
            // scope.
            if (pid.isBlank()) return@forEach
            p.subscriptionId?.trim()?.takeIf { it.isNotBlank() }?.let { sub ->
                add(UserDataScope.id(pid, sub))
            }
            playlistIds.forEach { playlistId ->
                add(UserDataScope.id(pid, playlistId))
            }
        }
    }.filter { it.isNotBlank() }

    // All file and database deletion runs on IO, and the suspend call returns only when every step
    // below has finished.
    withContext(Dispatchers.IO) {
        scopes.forEach { scope ->
            runCatching { UserDatabase.purgeProfileDatabase(context, scope) }
            runCatching { AppDatabase.purgeProfileDatabase(context, scope) }
        }
        // Également purger la base legacy non scopée.
        runCatching { UserDatabase.purgeProfileDatabase(context, null) }
        runCatching { AppDatabase.purgeProfileDatabase(context, null) }

        // Cache disque de l'app et cache disque Coil.
        runCatching {
            // Only the children of cacheDir are deleted and the directory itself stays; a null
            // listing does nothing.
            context.cacheDir.listFiles()?.forEach { child -> child.deleteRecursively() }
        }
        runCatching {
            Coil.imageLoader(context).diskCache?.clear()
        }
    }

    // This runs only after the IO block completes, so the epoch changes once the databases are
    // already purged.
    withContext(Dispatchers.Main.immediate) {
        DatabaseResetEpoch.bump()
    }

    // Purge également les caches en mémoire.
    runCatching { CatalogIndexHolder.clearAll() }
    runCatching { SportsChannelIndexHolder.clear() }
    runCatching { WatchedStore.clearLegacyKeysCache() }
    runCatching { HomeEngine.clearMemoryCaches() }
    Log.i("EricTV.mem", "profile-data-reset purge cache memoire Coil")
    runCatching { Coil.imageLoader(context).memoryCache?.clear() }

    // Nettoyer les préférences de visionnage et les préférences utilisateur.
    runCatching { WatchedStore.prefsFor(context).edit().clear().apply() }
    // This call is not wrapped in runCatching, so an exception here stops every step that follows.
    TvUserPreferencesStore.clear(prefs)

    // Annuler les contrôles de première installation de chaque playlist.
    playlistIds.forEach { scope ->
        runCatching { cancelFirstInstallControl(context, scope) }
    }

    // Supprimer les clés de préférences par préfixe (caches home/catalogue, états de synchronisation).
    val prefixes = listOf(
        "first_control_pending_at_ms",
        "recent_live_",
        "recent_radio_",
        "fav_live_",
        "fav_radio_",
        "fav_live_groups_",
        "fav_live_group_memberships_",
        "home_sections_v",
        "home_slow_sections_v",
        "home_tmdb_trending_",
        "tmdb_avail_movies_",
        "tmdb_avail_series_",
        "platform_",
        "category_order_",
        "hidden_categories_",
        "adult_default_unlocked_",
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
        "vod_last_worker_run_ms",
        "series_last_worker_run_ms",
        "live_catalog_atomic_v2",
        "radio_catalog_atomic_v2",
        "vod_catalog_atomic_v2",
        "series_catalog_atomic_v2",
        "vod_catalog_complété",
        "series_catalog_complété",
        "legacy_atomic_migration_v1_",
        "vod_category_last_sync_",
        "series_category_last_sync_",
        "live_pending_",
        "live_shrink_candidate_",
        "radio_shrink_candidate_",
        "vod_pending_",
        "series_pending_",
        "xmltv_last_sync_ms",
        "xmltv_last_day_",
        "xmltv_last_url_",
        "xmltv_last_foreground_force_attempt_",
        "xtream_oneshot_",
        "xtream_periodic_",
        "iptv_remote_playback_last_pull_ms_",
        "iptv_remote_playback_last_push_ms_",
        "iptv_remote_profile_preferences_last_pull_ms",
        "iptv_remote_profile_preferences_last_push_ms",
        "series_progress_v1_"
    )
    // The key set is read before editing starts; a key is removed if it begins with any prefix,
    // e.g. "fav_live_42" matches "fav_live_", and "live_last_sync_ms" also matches longer keys
    // that start with it.
    val keysToRemove = prefs.all.keys.filter { key -> prefixes.any(key::startsWith) }
    // One editor batches the prefix removals and the fixed keys below, and apply writes them to
    // disk asynchronously.
    val editor = prefs.edit()
    keysToRemove.forEach(editor::remove)
    // The dirty and suspended flags are written as false instead of removed, so readers see an
    // explicit false.
    editor
        .remove(KEY_REMOTE_PROFILE_PACKAGE_LAST_PUSH_MS)
        .remove(KEY_REMOTE_PROFILE_PACKAGE_GET_ETAG)
        .remove("iptv_remote_profile_package_last_pushed_remote_updated_ms")
        .remove(KEY_REMOTE_PROFILE_AUTO_SYNC_LAST_CHECK_MS)
        .remove(KEY_REMOTE_PROFILE_AUTO_SYNC_LAST_REMOTE_UPDATED_MS)
        .remove("user_profiles_synced_ids")
        .remove("user_profiles_pending_created_ids")
        .remove("box_profile_subscription_v1")
        .remove("iptv_remote_last_network_sync_at_ms")
        .remove("iptv_remote_last_versions_check_at_ms")
        .putBoolean(KEY_REMOTE_PROFILE_PACKAGE_DIRTY, false)
        .putBoolean(KEY_REMOTE_PROFILE_PACKAGE_SUSPENDED, false)
        .apply()

    // Purge l'état de ProfileBoxSubscriptionStore.
    runCatching { ProfileBoxSubscriptionStore.clearAll(prefs) }

    // Réinitialise l'état local de ProfileSyncV2Manager.
    runCatching { ProfileSyncV2Manager.resetLocalState() }
}

/**
 * Each key is used once in the editor chain above; the other fixed keys there are written inline.
 */
private const val KEY_REMOTE_PROFILE_PACKAGE_DIRTY = "iptv_remote_profile_package_dirty"
private const val KEY_REMOTE_PROFILE_PACKAGE_SUSPENDED = "iptv_remote_profile_package_suspended"
private const val KEY_REMOTE_PROFILE_PACKAGE_LAST_PUSH_MS = "iptv_remote_profile_package_last_push_ms"
private const val KEY_REMOTE_PROFILE_PACKAGE_GET_ETAG = "iptv_remote_profile_data_get_etag"
private const val KEY_REMOTE_PROFILE_AUTO_SYNC_LAST_CHECK_MS = "iptv_remote_profile_auto_sync_last_check_ms"
private const val KEY_REMOTE_PROFILE_AUTO_SYNC_LAST_REMOTE_UPDATED_MS =
    "iptv_remote_profile_auto_sync_last_remote_updated_ms"
