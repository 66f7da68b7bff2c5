/*
 * Moves favorites and playback progress from per-playlist databases into one database per profile,
 * and does it only once. Playlists are grouped by trimmed profile id. For each profile that has
 * playlists, the profile's existing rows are loaded into maps keyed by contentKey, newer-or-equal
 * playlist rows replace them, and the merged rows are upserted back.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserDataMigrator {

    private const val KEY_MIGRATED = "user_data_migrated_v1"

    suspend fun migrateIfNeeded(
        context: Context,
        prefs: SharedPreferences,
        profiles: List<UserProfile>,
        playlists: List<XtreamPlaylist>
    ) {
        if (prefs.getBoolean(KEY_MIGRATED, false)) return

        withContext(Dispatchers.IO) {
            // Only playlist ids are trimmed, so a profile id with surrounding spaces matches no
            // group and that profile is skipped.
            val byProfile: Map<String, List<XtreamPlaylist>> = playlists
                .groupBy { it.profileId.trim() }

            profiles.forEach { profile ->
                val profileId = profile.id
                val pls = byProfile[profileId].orEmpty()
                if (pls.isEmpty()) return@forEach

                // Every acquire is paired with the release in finally, so the handle is returned
                // even if merging throws.
                val database = UserDatabase.acquire(context, profileId)
                val dao = database.userDao()
                try {
                    val mergedFavs = linkedMapOf<String, FavoriteEntity>()
                    val mergedPb = linkedMapOf<String, PlaybackEntity>()

                    // Read and write failures are ignored so the remaining data is still migrated.
                    runCatching {
                        dao.getFavorites().forEach { mergedFavs[it.contentKey] = it }
                        dao.getAllPlaybacks().forEach { mergedPb[it.contentKey] = it }
                    }

                    for (pl in pls) {
                        val iptvDao = AppDatabase.get(context, pl.id).iptvDao()
                        runCatching {
                            iptvDao.getFavorites().forEach { f ->
                                val existing = mergedFavs[f.contentKey]
                                // Ties go to the later source: with equal updatedAtMs (500 vs 500)
                                // the playlist row wins, while 400 against an existing 500 keeps
                                // the existing row.
                                if (existing == null || f.updatedAtMs >= existing.updatedAtMs) {
                                    mergedFavs[f.contentKey] = f
                                }
                            }
                        }
                        runCatching {
                            iptvDao.getAllPlaybacks().forEach { p ->
                                val existing = mergedPb[p.contentKey]
                                if (existing == null || p.updatedAtMs >= existing.updatedAtMs) {
                                    mergedPb[p.contentKey] = p
                                }
                            }
                        }
                    }

                    // Each upsert is caught on its own, so one failing row does not stop the rest.
                    mergedFavs.values.forEach { runCatching { dao.upsertFavorite(it) } }
                    mergedPb.values.forEach { runCatching { dao.upsertPlayback(it) } }
                } finally {
                    UserDatabase.release(database)
                }
            }
        }

        // This is reached only if nothing escapes withContext. Failures swallowed by runCatching
        // still count as migrated and are never retried.
        prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
    }
}
