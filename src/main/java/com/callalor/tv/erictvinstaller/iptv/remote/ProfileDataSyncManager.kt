package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dirty may be cleared only if no revision happened after the package was built.
 */
fun profileDataNoOpCommitPolicy(
    revisionAtBuild: Long,
    currentRevision: Long,
    lastSuccessfulPushMs: Long,
): ProfileDataNoOpCommitPolicy = ProfileDataNoOpCommitPolicy(
    canClearDirty = revisionAtBuild == currentRevision,
    lastSuccessfulPushMs = lastSuccessfulPushMs,
)

fun profileDataTrailingDelayMs(
    nowMs: Long,
    lastSuccessfulPushMs: Long,
    minIntervalMs: Long = 600_000L,
): Long {
    // No successful push yet: no wait.
    if (lastSuccessfulPushMs <= 0L) return 0L
    return (lastSuccessfulPushMs + minIntervalMs - nowMs).coerceAtLeast(0L)
}

fun chooseProfileDataTrailingDeadline(
    existingDeadlineMs: Long,
    requestedDeadlineMs: Long,
): Long {
    // 0 or less means unset; otherwise the earliest wins, e.g. 5000 vs 3000 → 3000.
    if (existingDeadlineMs <= 0L) return requestedDeadlineMs
    if (requestedDeadlineMs <= 0L) return existingDeadlineMs
    return minOf(existingDeadlineMs, requestedDeadlineMs)
}

/**
 * The profile-data backup on the account server (profile-data.php): its address, the
 * authenticated requests, the remote summary, and the local bookkeeping flags (dirty revision,
 * suspension during a restore, remote deletion, conditional-GET version).
 */
object ProfileDataSyncManager {
    private const val PREFS_NAME = "iptv_prefs"
    private const val KEY_DIRTY = "iptv_remote_profile_package_dirty"
    private const val KEY_DIRTY_REVISION = "iptv_remote_profile_package_dirty_revision"
    private const val KEY_SUSPENDED = "iptv_remote_profile_package_suspended"
    private const val KEY_AUTO_SYNC_BLOCKING = "iptv_remote_profile_package_auto_sync_blocking"
    private const val KEY_DELETED_AT_MS = "iptv_remote_profile_package_deleted_at_ms"
    private const val KEY_CLEAR_DELETED_NEXT_PUSH = "iptv_remote_profile_package_clear_deleted_next_push"
    private const val KEY_GET_ETAG = "iptv_remote_profile_data_get_etag"
    private const val KEY_LAST_PUSH_SCHEMA = "iptv_remote_profile_package_last_push_schema"
    private const val KEY_LAST_PUSHED_REMOTE_UPDATED_MS = "iptv_remote_profile_package_last_pushed_remote_updated_ms"

    /** Serialises the package work (push, restore, delete). */
    val mutex = Mutex()

    /** Guards the dirty revision between its writers and the push/restore bookkeeping. */
    val dirtyRevisionLock = Any()

    val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(SyncDns.boundedFor("sauvegarde"))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The profile-data address (setting or default) with the client id as query. */
    fun buildUrl(prefs: SharedPreferences, clientId: String): String {
        val base = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_PROFILE_DATA_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_PROFILE_DATA_URL
        val separator = if (base.contains('?')) "&" else "?"
        return "$base${separator}clientId=${URLEncoder.encode(clientId, Charsets.UTF_8.name())}"
    }

    /** A request to [url] carrying the session token (else the account token) as bearer. */
    fun authenticatedRequestBuilder(context: Context, url: String): Request.Builder {
        val prefs = prefs(context)
        val token = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SESSION_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
        return Request.Builder().url(url).header("Accept", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
    }

    /** The server's whole answer for this client (package and its metadata); null when unreadable. */
    fun fetchRemotePackageRoot(context: Context): JSONObject? {
        val prefs = prefs(context)
        if (!prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false)) return null
        val clientId = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, "")?.trim().orEmpty()
        if (clientId.isBlank()) return null
        val request = authenticatedRequestBuilder(context, buildUrl(prefs, clientId)).get().build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) null else JSONObject(body)
        }
    }

    fun parseSummary(context: Context, root: JSONObject): ProfileDataRemoteSummary {
        val pkg = root.optJSONObject("profilePackage")
        val counts = root.optJSONObject("summary") ?: pkg?.optJSONObject("summary") ?: JSONObject()
        val appPrefs = pkg?.optJSONObject("appPrefs") ?: JSONObject()
        val savedSubscriptionId = (prefString(appPrefs, "xtream_active_profile_id") ?: appPrefs.optString("xtream_active_profile_id")).trim()
        return ProfileDataRemoteSummary(
            exists = root.optBoolean("exists", pkg != null),
            updatedAtMs = root.optLong("updatedAtMs", pkg?.optLong("updatedAtMs", 0L) ?: 0L),
            profileCount = counts.optInt("profileCount", 0),
            favoriteCount = counts.optInt("favoriteCount", 0),
            playbackCount = counts.optInt("playbackCount", 0),
            activeProfileId = (prefString(appPrefs, "active_user_profile_id") ?: appPrefs.optString("active_user_profile_id")).trim(),
            savedSubscriptionId = savedSubscriptionId,
            resolvedPlaylistId = savedSubscriptionId,
        )
    }

    /** A local change to send: bumps the dirty revision (under its lock) and sets the flag. */
    fun markDirty(context: Context) {
        val prefs = prefs(context)
        synchronized(dirtyRevisionLock) {
            prefs.edit()
                .putLong(KEY_DIRTY_REVISION, prefs.getLong(KEY_DIRTY_REVISION, 0L) + 1L)
                .putBoolean(KEY_DIRTY, true)
                .apply()
        }
        ProfileSyncV2Families.notifyFamiliesMutated(context)
    }

    fun markRemotePackageDeleted(context: Context) {
        prefs(context).edit()
            .putLong(KEY_DELETED_AT_MS, System.currentTimeMillis())
            .putBoolean(KEY_CLEAR_DELETED_NEXT_PUSH, false)
            .remove(KEY_GET_ETAG)
            .apply()
    }

    fun wasRemotePackageDeleted(context: Context): Boolean = prefs(context).getLong(KEY_DELETED_AT_MS, 0L) > 0L

    /** The server still has a package: forget the deletion and tell the server on the next push. */
    fun clearStaleRemotePackageDeleted(context: Context) {
        prefs(context).edit()
            .remove(KEY_DELETED_AT_MS)
            .putBoolean(KEY_CLEAR_DELETED_NEXT_PUSH, true)
            .apply()
    }

    fun setAutoSyncBlocking(context: Context, blocking: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SYNC_BLOCKING, blocking).apply()
    }

    fun setBackupSuspended(context: Context, suspended: Boolean) {
        prefs(context).edit().putBoolean(KEY_SUSPENDED, suspended).apply()
    }

    fun isBackupSuspended(context: Context): Boolean {
        val prefs = prefs(context)
        return prefs.getBoolean(KEY_SUSPENDED, false) || prefs.getBoolean(KEY_AUTO_SYNC_BLOCKING, false)
    }

    fun clearConditionalEtag(context: Context) {
        prefs(context).edit().remove(KEY_GET_ETAG).apply()
    }

    /** Keeps the version sent as knownVersion on the next summary read; blank forgets it. */
    fun persistConditionalEtag(context: Context, version: String?) {
        val value = version?.trim().orEmpty()
        prefs(context).edit().apply { if (value.isBlank()) remove(KEY_GET_ETAG) else putString(KEY_GET_ETAG, value) }.apply()
    }

    /** The local package has something to send: marked dirty, or never pushed in the current schema. */
    fun shouldRefreshLocalPackage(context: Context): Boolean {
        val prefs = prefs(context)
        return prefs.getBoolean(KEY_DIRTY, false) || prefs.getInt(KEY_LAST_PUSH_SCHEMA, 0) < 6
    }

    /** Sends the package when due; [ignoreInterval] skips the 10-minute spacing and the no-change checks. */
    suspend fun pushIfDue(context: Context, ignoreInterval: Boolean = false): Boolean =
        ProfileDataPushTask(context.applicationContext, respectDelay = !ignoreInterval, force = false).run().ok

    suspend fun pushInternal(context: Context, forceFullPush: Boolean, allowNoopCommit: Boolean): ProfileDataPushResult =
        ProfileDataPushTask(context.applicationContext, respectDelay = allowNoopCommit, force = forceFullPush).run()

    // The trailing push: one timer at a time, identified by its token (see scheduledTrailingPushJob).
    val trailingLock = Any()
    var trailingJob: Job? = null
    var trailingDeadlineMs = 0L
    var trailingToken: Any? = null
    private val trailingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Pushes again after [delayMs]; an earlier deadline already set wins. */
    fun scheduleTrailingPush(context: Context, delayMs: Long) {
        val appContext = context.applicationContext
        synchronized(trailingLock) {
            val deadline = chooseProfileDataTrailingDeadline(trailingDeadlineMs, System.currentTimeMillis() + delayMs.coerceAtLeast(0L))
            if (deadline == trailingDeadlineMs && trailingJob?.isActive == true) return
            trailingJob?.cancel()
            val token = Any()
            trailingToken = token
            trailingDeadlineMs = deadline
            trailingJob = trailingScope.launch { scheduledTrailingPushJob(deadline, appContext, token) }
        }
    }

    fun cancelTrailingPush() {
        synchronized(trailingLock) {
            trailingJob?.cancel()
            trailingJob = null
            trailingDeadlineMs = 0L
            trailingToken = null
        }
    }

    /**
     * Before a push: series-update acknowledgements the server holds later than this install are
     * kept at their later time; everything else of the local package stands.
     */
    fun mergeOutgoingPackageWithRemote(localPackage: JSONObject, remotePackage: JSONObject?) {
        val remoteWatched = remotePackage?.optJSONObject("watchedPrefs") ?: return
        val localWatched = localPackage.optJSONObject("watchedPrefs") ?: JSONObject().also { localPackage.put("watchedPrefs", it) }
        val local = seriesUpdateAcknowledgementsFromPayload(localWatched)
        seriesUpdateAcknowledgementsFromPayload(remoteWatched).forEach { (key, at) ->
            if (at > (local[key] ?: 0L)) localWatched.put(key, JSONObject().put("type", "long").put("value", at))
        }
    }

    /** The same subscription on any install: its server (no scheme, no trailing slash) and user. */
    fun subscriptionIdentityKey(server: String, username: String): String {
        val host = server.trim().substringAfter("://").trimEnd('/').lowercase(Locale.ROOT)
        return if (host.isBlank() || username.isBlank()) "" else "$host|${username.trim()}"
    }

    /** A looser match when the server changed: the user and the subscription's name. */
    fun subscriptionSoftIdentityKey(username: String, rawName: String, name: String): String {
        val label = rawName.trim().ifBlank { name.trim() }.lowercase(Locale.ROOT)
        return if (username.isBlank() || label.isBlank()) "" else "${username.trim()}|$label"
    }

    fun lastPushedRemoteUpdatedAtMs(context: Context): Long = prefs(context).getLong(KEY_LAST_PUSHED_REMOTE_UPDATED_MS, 0L)

    // --- The package: what of this install's preferences is backed up, and how it is applied back.

    private const val SERIES_ACK_PREFIX = "series_update_ack_v1:"
    private val PROFILE_SETTINGS_KEYS = setOf("user_profiles_json", "active_user_profile_id", "box_profile_subscription_v1")
    private val APP_PREFS_KEYS = PROFILE_SETTINGS_KEYS + setOf("xtream_profiles_json", "xtream_active_profile_id")
    private val APP_PREFS_PREFIXES = listOf(
        "fav_live_", "fav_radio_", "recent_live_", "recent_radio_", "category_order_", "hidden_categories_",
        "adult_default_unlocked_",
    )

    /** User data of iptv_prefs (profiles, subscriptions, favourites, orders); never account or cache keys. */
    fun isAllowedAppPrefsKey(key: String): Boolean = key in APP_PREFS_KEYS || APP_PREFS_PREFIXES.any(key::startsWith)

    /** The profiles themselves (names, avatars, PINs, chosen subscription). */
    fun isAllowedProfileSettingsPrefsKey(key: String): Boolean = key in PROFILE_SETTINGS_KEYS

    /** The package of this install: allowed app preferences and the watched state, each value with its type. */
    fun buildLocalPackage(context: Context, clientId: String): JSONObject {
        val app = prefs(context)
        val watched = WatchedStore.prefsFor(context)
        return JSONObject()
            .put("schema", 6)
            .put("clientId", clientId)
            .put("updatedAtMs", System.currentTimeMillis())
            .put("appPrefs", encodePrefs(app.all.filterKeys(::isAllowedAppPrefsKey)))
            .put("watchedPrefs", encodePrefs(watched.all))
    }

    internal fun encodePrefs(values: Map<String, *>): JSONObject = JSONObject().apply {
        values.forEach { (key, value) ->
            val (type, v) = when (value) {
                is String -> "string" to value
                is Boolean -> "boolean" to value
                is Int -> "int" to value
                is Long -> "long" to value
                is Float -> "float" to value.toDouble()
                is Set<*> -> "string_set" to JSONArray(value.map { it.toString() })
                else -> return@forEach
            }
            put(key, JSONObject().put("type", type).put("value", v))
        }
    }

    internal fun SharedPreferences.Editor.putTyped(key: String, entry: JSONObject): SharedPreferences.Editor = when (entry.optString("type")) {
        "string" -> putString(key, entry.optString("value"))
        "boolean" -> putBoolean(key, entry.optBoolean("value"))
        "int" -> putInt(key, entry.optInt("value"))
        "long" -> putLong(key, entry.optLong("value"))
        "float" -> putFloat(key, entry.optDouble("value").toFloat())
        "string_set" -> putStringSet(key, entry.optJSONArray("value")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet())
        else -> this
    }

    /** A string value of an encoded preferences object; null when absent or of another type. */
    fun prefString(prefs: JSONObject, key: String): String? =
        prefs.optJSONObject(key)?.takeIf { it.optString("type") == "string" }?.optString("value")

    private fun countOf(entry: JSONObject?): Int = when (entry?.optString("type")) {
        "string_set" -> entry.optJSONArray("value")?.length() ?: 0
        "string" -> runCatching { JSONArray(entry.optString("value")).length() }.getOrDefault(0)
        else -> 0
    }

    fun summarizePackage(pkg: JSONObject): ProfileDataPackageDetails {
        val app = pkg.optJSONObject("appPrefs") ?: JSONObject()
        fun sum(prefix: String) = app.keys().asSequence().filter { it.startsWith(prefix) }.sumOf { countOf(app.optJSONObject(it)) }
        return ProfileDataPackageDetails(
            profileCount = countOf(app.optJSONObject("user_profiles_json")),
            liveFavorites = sum("fav_live_") - sum("fav_live_groups_") - sum("fav_live_group_memberships_"),
            liveGroups = sum("fav_live_groups_"),
            radioFavorites = sum("fav_radio_"),
            hiddenItems = sum("hidden_categories_"),
            orderedItems = sum("category_order_"),
        )
    }

    /** Anything the user made beyond progress: favourites, groups, protection, hiding, ordering. */
    fun hasRichUserDataExcludingPlaybacks(details: ProfileDataPackageDetails): Boolean =
        details.favoriteCount + details.groupCount + details.groupedItemCount + details.replayFavorites +
            details.protectedItems + details.hiddenItems + details.orderedItems > 0

    /** SHA-256 of the package's data with keys sorted; the build time and summary are left out. */
    fun profilePackageSemanticFingerprint(pkg: JSONObject): String {
        fun canonical(o: JSONObject?): String = o?.keys()?.asSequence()?.sorted()?.joinToString(",") { "$it=${o.opt(it)}" }.orEmpty()
        val text = canonical(pkg.optJSONObject("appPrefs")) + "|" + canonical(pkg.optJSONObject("watchedPrefs"))
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** The series-update acknowledgements a package's watched preferences carry. */
    fun seriesUpdateAcknowledgementsFromPayload(watchedPrefs: JSONObject): Map<String, Long> =
        watchedPrefs.keys().asSequence().filter { it.startsWith(SERIES_ACK_PREFIX) }
            .associateWith { watchedPrefs.optJSONObject(it)?.optLong("value", 0L) ?: 0L }

    /** True when this install acknowledged a series update later than the package knows. */
    fun hasLocalSeriesUpdateAcknowledgementNewerThanPayload(prefs: SharedPreferences, watchedPrefs: JSONObject): Boolean {
        val remote = seriesUpdateAcknowledgementsFromPayload(watchedPrefs)
        return prefs.all.any { (key, value) -> key.startsWith(SERIES_ACK_PREFIX) && value is Long && value > (remote[key] ?: 0L) }
    }

    /**
     * Writes the package into this install. [keepActiveSubscription] keeps the local active
     * subscription; with [authoritativeProfiles] the allowed local keys the package lacks go.
     */
    fun applyPackage(
        context: Context,
        payload: JSONObject,
        onProgress: ((String, Float) -> Unit)?,
        keepActiveSubscription: Boolean,
        authoritativeProfiles: Boolean,
        explicitRestore: Boolean,
    ): ProfileDataRestoreResult {
        val app = prefs(context)
        val appPrefs = payload.optJSONObject("appPrefs") ?: JSONObject()
        onProgress?.invoke("Restauration des profils et favoris...", 0.4f)
        app.edit().apply {
            if (authoritativeProfiles) app.all.keys.filter { isAllowedAppPrefsKey(it) && !appPrefs.has(it) && !(keepActiveSubscription && it == "xtream_active_profile_id") }.forEach { remove(it) }
            appPrefs.keys().forEach { key ->
                if (!isAllowedAppPrefsKey(key) || (keepActiveSubscription && key == "xtream_active_profile_id")) return@forEach
                appPrefs.optJSONObject(key)?.let { putTyped(key, it) }
            }
        }.commit()
        onProgress?.invoke("Restauration de l'historique...", 0.7f)
        val watchedPrefs = payload.optJSONObject("watchedPrefs") ?: JSONObject()
        WatchedStore.prefsFor(context).edit().apply {
            watchedPrefs.keys().forEach { key -> watchedPrefs.optJSONObject(key)?.let { putTyped(key, it) } }
        }.commit()
        return restoreResult(payload)
    }

    /** Only the profiles of the package (names, avatars, PINs, chosen subscription). */
    fun applyProfileSettingsOnly(context: Context, payload: JSONObject, onProgress: ((String, Float) -> Unit)?): ProfileDataRestoreResult {
        val appPrefs = payload.optJSONObject("appPrefs") ?: JSONObject()
        onProgress?.invoke("Restauration des profils...", 0.15f)
        prefs(context).edit().apply {
            appPrefs.keys().forEach { key -> if (isAllowedProfileSettingsPrefsKey(key)) appPrefs.optJSONObject(key)?.let { putTyped(key, it) } }
        }.commit()
        return restoreResult(payload)
    }

    private fun restoreResult(payload: JSONObject): ProfileDataRestoreResult {
        val details = summarizePackage(payload)
        return ProfileDataRestoreResult(true, details.profileCount, details.favoriteCount, details.playbackCount, details)
    }
}
