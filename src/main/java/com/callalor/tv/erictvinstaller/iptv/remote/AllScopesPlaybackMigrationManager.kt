/*
 * Pushes the playback data of every local user scope to the remote playback store, one scope at a
 * time, and saves progress as a JSON queue in shared preferences so that a run that stops can
 * resume. migrateWhileForeground runs on the IO dispatcher under one mutex. It finds scopes from
 * preferences, watched-state keys, tombstones and Room database names on disk, and merges them
 * with the stored queue. For each pending target it copies legacy watched and tombstone data into
 * the remote scope, opens that scope's database and forces a push. A target is marked completed
 * only after the push is acknowledged, and the queue is saved after each step.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.ProfileBoxSubscriptionStore
import com.callalor.tv.erictvinstaller.iptv.TvUserPreferencesStore
import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import com.callalor.tv.erictvinstaller.iptv.UserDataTombstoneStore
import com.callalor.tv.erictvinstaller.iptv.UserProfiles
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Migrates playback data of every discovered local user scope to the remote store. The
 * migration is complete only after every discovered scope has been pushed while its source
 * database is held open.
 */
internal object AllScopesPlaybackMigrationManager {
    private const val PREFS_NAME = "iptv_prefs"
    /**
     * Holds a JSON object with schema, remoteIdentity, pending and completed arrays, written by
     * queueToJson and read by loadQueue.
     */
    private const val KEY_QUEUE_JSON = "iptv_playback_all_scopes_migration_queue_v1"
    private const val KEY_ALL_SCOPES_COMPLETE = "iptv_playback_all_scopes_migration_complete_v1"
    /**
     * loadQueue discards a stored queue whose schema differs from this value and starts from an
     * empty queue.
     */
    private const val QUEUE_SCHEMA = 1
    /**
     * Serializes callers inside this process, so two runs cannot push the same pending targets or
     * overwrite each other's saved progress.
     */
    private val migrationMutex = Mutex()

    /**
     * Returns true only when the final queue counts as complete. It returns false when remote
     * management is off, the client id is missing, a commit fails or a push is not acknowledged.
     * Cancellation is rethrown, not turned into false.
     */
    suspend fun migrateWhileForeground(
        context: Context,
        activeUserProfileId: String,
        activePlaylistId: String
    ): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns false rather than true here, so a caller never treats an unmanaged device as
        // migrated.
        if (!prefs.getBoolean("iptv_remote_managed", false)) return@withContext false
        val identity = remoteIdentity(prefs) ?: return@withContext false

        migrationMutex.withLock {
            // Checks for cancellation again after waiting on the lock, which can take a long time.
            currentCoroutineContext().ensureActive()
            val discovery = discoverScopes(
                context = app,
                prefs = prefs,
                activeUserProfileId = activeUserProfileId,
                activePlaylistId = activePlaylistId
            )
            // Stored progress is merged with fresh discovery on every call, so scopes found since
            // the last run can join the queue.
            var queue = preparePlaybackScopeMigrationQueue(
                stored = loadQueue(prefs),
                remoteIdentity = identity,
                discovered = discovery.targets,
                activeScope = discovery.activeScope
            )
            // The merged queue is saved before any network work. If that commit fails, nothing is
            // pushed.
            if (!persistQueue(prefs, queue)) return@withContext false
            if (isPlaybackScopeMigrationComplete(queue)) return@withContext true

            // Iterates over a copy because queue is reassigned inside the loop.
            for (target in queue.pending.toList()) {
                currentCoroutineContext().ensureActive()
                // Runs before the push, so the forced push already carries the data merged into
                // the remote scope.
                materializeLegacySourceIntoRemote(prefs, target, WatchedStore.prefsFor(app))
                // The legacy root marker maps to a null database scope when acquiring the
                // database.
                val dbScope = target.databaseScope.takeUnless {
                    it == "__legacy_root_user_room__"
                }
                val db = UserDatabase.acquire(app, dbScope)
                // A failed push (other than cancellation) leaves the target pending.
                val acknowledged = try {
                    RemotePlaybackSyncManager.pushIfDue(
                        context = app,
                        userDao = db.userDao(),
                        profileId = target.remoteScope,
                        force = true,
                        acceptBeforeDetach = true
                    )
                } catch (e: CancellationException) {
                    // Cancellation must propagate. Otherwise the catch below would report it as an
                    // ordinary failed push.
                    throw e
                } catch (e: Throwable) {
                    false
                } finally {
                    // Releasing in finally frees the database handle on success, failure and
                    // cancellation alike.
                    UserDatabase.release(db)
                }
                // A cancellation that arrives during the push stops the loop before the target can
                // be recorded as done.
                currentCoroutineContext().ensureActive()
                if (!acknowledged) {
                    // The target stays pending. The commit result is not checked because the call
                    // returns false either way.
                    persistQueue(prefs, queue)
                    return@withContext false
                }
                // Only an acknowledged push reaches this line, so the target is recorded with
                // acknowledgedAndVerified set to true.
                queue = recordPlaybackScopeMigrationAttempt(queue, target, acknowledgedAndVerified = true)
                if (!persistQueue(prefs, queue)) return@withContext false
            }
            isPlaybackScopeMigrationComplete(queue)
        }
    }

    /**
     * Returns null when the client id is missing or blank. A blank URL falls back to the built-in
     * endpoint. For example, a client id of " Abc " gives "abc", a newline, then the URL.
     */
    private fun remoteIdentity(prefs: SharedPreferences): String? {
        val userId = prefs.getString("iptv_remote_client_id", null)?.trim()
            ?.takeIf { it.isNotBlank() } ?: return null
        val url = prefs.getString("iptv_remote_playback_url", null)?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "https://tvservice.example/iptv-admin/api/playback.php"
        return "${userId.lowercase()}\n$url"
    }

    private data class ScopeDiscovery(
        val activeScope: String,
        val targets: List<PlaybackScopeMigrationTarget>
    )

    /**
     * Builds the targets in a fixed order: the active scope first, then scopes from stored data
     * and profiles, then scopes parsed from database file names.
     */
    private fun discoverScopes(
        context: Context,
        prefs: SharedPreferences,
        activeUserProfileId: String,
        activePlaylistId: String
    ): ScopeDiscovery {
        val users = UserProfiles.load(prefs)
        /**
         * The argument is used first, then the stored active profile, then "default". The same
         * chain applies to the playlist below.
         */
        val activeProfile = activeUserProfileId.trim().ifBlank {
            prefs.getString("active_user_profile_id", null)?.trim().orEmpty()
        }.ifBlank { "default" }
        val activePlaylist = activePlaylistId.trim().ifBlank {
            prefs.getString("xtream_active_profile_id", null)?.trim().orEmpty()
        }.ifBlank { "default" }
        /**
         * A scope choice stored for the profile wins. Next comes the profile's own non-blank
         * subscription id, and the active playlist is used last.
         */
        val activeSubscription = ProfileBoxSubscriptionStore.scopeChoice(prefs, activeProfile)
            ?: users.firstOrNull { it.id.trim() == activeProfile }?.subscriptionId?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: activePlaylist
        val activeScope = UserDataScope.id(activeProfile, activeSubscription)

        /**
         * A linked set drops duplicate scope strings and keeps insertion order, so the active
         * scope stays first.
         */
        val scopes = linkedSetOf<String>()
        scopes += activeScope
        scopes += WatchedStore.preferenceScopes(WatchedStore.prefsFor(context).all.keys)
        scopes += UserDataTombstoneStore.storedProfileIds(prefs)
        users.forEach { scopes += UserDataScope.forCurrentSubscription(prefs, it.id) }
        scopes += TvUserPreferencesStore.load(prefs).profiles.keys

        /**
         * Trims each scope and drops blank ones, so "  " never becomes a target.
         */
        val candidateProfileIds = linkedSetOf<String>().apply {
            scopes.asSequence()
                .mapNotNull { scope -> scope.trim().takeIf { it.isNotBlank() } }
                .forEach(::add)
        }
        /**
         * Adds every user profile id, even one without stored data, so database names can be
         * matched to known profiles.
         */
        val knownProfileIds = linkedSetOf<String>().apply {
            addAll(candidateProfileIds)
            users.forEach { profile -> add(profile.id.trim()) }
        }
        /**
         * Set semantics drop targets that are equal, so a scope found both in preferences and on
         * disk is queued once.
         */
        val targets = linkedSetOf<PlaybackScopeMigrationTarget>()
        candidateProfileIds.forEach { scope ->
            targets += PlaybackScopeMigrationTarget(
                databaseScope = scope,
                remoteScope = remoteScopeFor(prefs, scope, activeScope)
            )
        }
        /**
         * If databaseList throws, the result is an empty list. Sorting keeps the order of
         * disk-found targets stable between runs.
         */
        val databaseNames = runCatching { context.databaseList().toList() }
            .getOrDefault(emptyList())
            .sorted()
        /**
         * Names that do not parse into a scope are skipped.
         */
        databaseNames.forEach { databaseName ->
            val discoveredScope = scopeFromUserRoomDatabaseName(databaseName, knownProfileIds)
                ?: return@forEach
            targets += PlaybackScopeMigrationTarget(
                databaseScope = discoveredScope,
                remoteScope = remoteScopeFor(prefs, discoveredScope, activeScope)
            )
        }
        return ScopeDiscovery(activeScope, targets.toList())
    }

    /**
     * There are three cases. The legacy root marker maps to the active scope. An already scoped id
     * is used trimmed. A bare profile id is mapped to its current subscription scope.
     */
    private fun remoteScopeFor(
        prefs: SharedPreferences,
        localScope: String,
        activeScope: String
    ): String {
        if (localScope == "__legacy_root_user_room__") return activeScope
        if (UserDataScope.isScoped(localScope)) return localScope.trim()
        return UserDataScope.forCurrentSubscription(prefs, localScope)
    }

    /**
     * Copies data from the local scope keys into the remote scope keys when the two differ. The
     * legacy root and identical scopes are skipped because there is nothing to move.
     */
    private fun materializeLegacySourceIntoRemote(
        prefs: SharedPreferences,
        target: PlaybackScopeMigrationTarget,
        watchedPrefs: SharedPreferences
    ) {
        if (target.databaseScope == target.remoteScope ||
            target.databaseScope == "__legacy_root_user_room__"
        ) return
        val legacyKey = WatchedStore.legacyPreferenceKey(target.databaseScope)
        val stateKey = WatchedStore.statePreferenceKey(target.databaseScope)
        // Watched state is merged only when a legacy key or a state key exists for the local
        // scope. Both are combined into one incoming state.
        if (watchedPrefs.contains(legacyKey) || watchedPrefs.contains(stateKey)) {
            val state = WatchedStore.stateWithLegacyKeys(
                state = WatchedStore.stateFromJson(watchedPrefs.getString(stateKey, null)),
                legacy = WatchedStore.legacyKeysFromJson(watchedPrefs.getString(legacyKey, null))
            )
            WatchedStore.mergeScopedSyncState(
                prefs = watchedPrefs,
                profileId = target.remoteScope,
                incoming = state
            )
        }
        val source = UserDataTombstoneStore.loadStoredScope(prefs, target.databaseScope)
        // Tombstones are merged only when at least one of the three collections is non-empty.
        if (source.favoriteKeys.isNotEmpty() || source.playbackKeys.isNotEmpty() ||
            source.playbackSeriesIds.isNotEmpty()
        ) UserDataTombstoneStore.mergeInto(prefs, target.remoteScope, source)
    }

    /**
     * A missing or blank value, malformed JSON or a schema mismatch all yield an empty queue.
     */
    private fun loadQueue(prefs: SharedPreferences): PlaybackScopeMigrationQueue {
        val raw = prefs.getString(KEY_QUEUE_JSON, null)?.takeIf { it.isNotBlank() }
            ?: return PlaybackScopeMigrationQueue()
        return runCatching {
            val root = JSONObject(raw)
            // Because runCatching is inline, this return leaves loadQueue itself with an empty
            // queue.
            if (root.optInt("schema", 0) != QUEUE_SCHEMA) return PlaybackScopeMigrationQueue()
            PlaybackScopeMigrationQueue(
                remoteIdentity = root.optString("remoteIdentity", "").trim(),
                pending = targetsFromJson(root.optJSONArray("pending")),
                completed = targetsFromJson(root.optJSONArray("completed")).toSet()
            )
        }.getOrDefault(PlaybackScopeMigrationQueue())
    }

    /**
     * Entries that are not objects, or that have a blank scope, are skipped. Duplicates are then
     * removed while keeping first-seen order.
     */
    private fun targetsFromJson(array: JSONArray?): List<PlaybackScopeMigrationTarget> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val databaseScope = item.optString("databaseScope", "").trim()
                val remoteScope = item.optString("remoteScope", "").trim()
                if (databaseScope.isNotBlank() && remoteScope.isNotBlank()) {
                    add(PlaybackScopeMigrationTarget(databaseScope, remoteScope))
                }
            }
        }.distinct()
    }

    private fun queueToJson(queue: PlaybackScopeMigrationQueue): String {
        return JSONObject().apply {
            put("schema", QUEUE_SCHEMA)
            put("remoteIdentity", queue.remoteIdentity)
            put("pending", targetsToJson(queue.pending))
            // The completed set is sorted by remote scope, then by database scope, so the saved
            // JSON does not depend on set iteration order.
            put(
                "completed",
                targetsToJson(
                    queue.completed.sortedWith(
                        compareBy<PlaybackScopeMigrationTarget> { it.remoteScope }
                            .thenBy { it.databaseScope }
                    )
                )
            )
        }.toString()
    }

    private fun targetsToJson(targets: Collection<PlaybackScopeMigrationTarget>): JSONArray {
        return JSONArray().apply {
            targets.forEach { target ->
                put(
                    JSONObject().apply {
                        put("databaseScope", target.databaseScope)
                        put("remoteScope", target.remoteScope)
                    }
                )
            }
        }
    }

    /**
     * commit writes synchronously and reports failure. The completion flag is written in the same
     * edit, so it always matches the saved queue.
     */
    private fun persistQueue(
        prefs: SharedPreferences,
        queue: PlaybackScopeMigrationQueue
    ): Boolean {
        return prefs.edit()
            .putString(KEY_QUEUE_JSON, queueToJson(queue))
            .putBoolean(KEY_ALL_SCOPES_COMPLETE, isPlaybackScopeMigrationComplete(queue))
            .commit()
    }
}
