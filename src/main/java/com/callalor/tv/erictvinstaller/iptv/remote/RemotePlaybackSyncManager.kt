/*
 * Moves playback progress between the local database and the account server, keyed by profile
 * scope rather than raw profile id. pullIfNeeded checks that the install is remote-managed, that
 * its remote package is not flagged deleted and that it has a client id, then hands the scope to
 * pullPlaybackIfDue; pushIfDue hands off to pushPlaybackIfDue. The internal helpers below do the
 * HTTP GET and POST, parse the JSON into RemotePlaybackPayload, record the newest server revision
 * and merge server items into the DAO. Both directions send the session token, else the account
 * token, as a bearer header. Network and parse failures come back as null rather than as
 * exceptions.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.UserDataScope
import com.callalor.tv.erictvinstaller.iptv.WatchedStore
import com.callalor.tv.erictvinstaller.iptv.UserDataTombstones
import com.callalor.tv.erictvinstaller.iptv.WatchedSyncState
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Playback progress on the account server (playback.php), per profile scope: the payload read and
 * written (items, tombstones, watched state, server revision) and its merge into the local database.
 */
object RemotePlaybackSyncManager {
    /** One push at a time. */
    val pushMutex = Mutex()

    /** The last pull made for a playback launch, per scope; generation counts the completions. */
    data class LaunchPullState(val generation: Long, val successful: Boolean)

    /**
     * Keyed by scope and concurrent, since pulls can run on several threads; pullIfNeeded reads
     * the scope's generation here (0 when the scope has no entry) and passes it on as
     * observedLaunchGeneration.
     */
    val launchPullStates: MutableMap<String, LaunchPullState> = ConcurrentHashMap()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first use; DNS lookups are bounded by SyncDns under the "reprises" label, so a
     * resolver that never answers fails the call instead of holding the thread.
     */
    private val defaultClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(SyncDns.boundedFor("reprises"))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A blank stored address falls back to DEFAULT_PLAYBACK_URL; stateIdentity hashes this value,
     * so changing the address changes every per-identity key.
     */
    private fun endpoint(prefs: SharedPreferences): String =
        prefs.getString(RemoteConfigPrefs.KEY_REMOTE_PLAYBACK_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: RemoteConfigPrefs.DEFAULT_PLAYBACK_URL

    private fun request(prefs: SharedPreferences, url: String): Request.Builder {
        // Session token first, then account token; with neither, the request goes out without an
        // Authorization header.
        val token = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_SESSION_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim()?.takeIf { it.isNotBlank() }
        return Request.Builder().url(url).header("Accept", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
    }

    /** Minimum time between two ordinary pulls of one scope; a forced pull ignores it. */
    private const val PULL_INTERVAL_MS = 5 * 60_000L

    /**
     * Pushes the profile's local progress, tombstones and watched marks ([pushPlaybackIfDue]). A push
     * not accepted before detach runs to its end even when the caller is cancelled.
     */
    suspend fun pushIfDue(
        context: Context,
        userDao: UserDao,
        profileId: String,
        force: Boolean = false,
        acceptBeforeDetach: Boolean = false,
        verifyFullScope: Boolean = false,
        hint: PlaybackMutationHint = PlaybackMutationHint(),
    ): Boolean = withContext(if (acceptBeforeDetach) Dispatchers.IO else Dispatchers.IO + NonCancellable) {
        // With acceptBeforeDetach false, the block runs NonCancellable, so cancelling the caller
        // does not stop a push already under way; with true, cancellation is honoured. The
        // application context is what goes on.
        pushPlaybackIfDue(context.applicationContext, profileId, force, userDao, verifyFullScope, hint)
    }

    /** Before a launch: the server's progress of the profile's scope, pulled now so the resume point is current. */
    suspend fun pullBeforePlayback(context: Context, dao: UserDao, activeProfileId: String): Boolean =
        pullIfNeeded(context, dao, activeProfileId, force = true)

    /** Pulls the server's progress of the profile's scope into its database, at most every 5 min unless forced. */
    suspend fun pullIfNeeded(context: Context, userDao: UserDao, userId: String, force: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Each early return gives false, meaning no pull was made: the install must be
            // remote-managed, its remote package must not be marked deleted, and its client id
            // must be non-blank.
            val prefs = context.applicationContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false)) return@withContext false
            if (ProfileDataSyncManager.wasRemotePackageDeleted(context)) return@withContext false
            val clientId = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, null)?.trim().orEmpty()
            if (clientId.isBlank()) return@withContext false
            // The scope, not the raw profile id, names the data on the server and in
            // launchPullStates; it is passed both as scope and as scopedProfileId.
            val scope = UserDataScope.forCurrentSubscription(prefs, userId)
            // force sets the interval to 0, so a forced pull, like the one pullBeforePlayback
            // makes, ignores the five-minute spacing; for example, a pull two minutes after the
            // last goes ahead only when forced.
            pullPlaybackIfDue(
                prefs = prefs,
                scope = scope,
                minimumIntervalMs = if (force) 0L else PULL_INTERVAL_MS,
                coalesceLaunchRequests = false,
                clientId = clientId,
                scopedProfileId = scope,
                client = defaultClient,
                observedLaunchGeneration = launchPullStates[scope]?.generation ?: 0L,
                userDao = userDao,
                watchedPrefs = WatchedStore.prefsFor(context),
            )
        }

    /** Client, scope and server address: push cursors and flags are kept per identity. */
    fun stateIdentity(prefs: SharedPreferences, clientId: String, scope: String): String =
        "${clientId}_${scope}_" + endpoint(prefs).hashCode().toUInt().toString(16)

    /**
     * Returns null on a non-2xx answer and on any exception (network, DNS, malformed JSON),
     * because runCatching wraps the whole call; callers cannot tell these cases apart.
     */
    internal fun fetchPlaybackPayload(
        prefs: SharedPreferences,
        clientId: String,
        scope: String,
        client: OkHttpClient = defaultClient,
    ): RemotePlaybackPayload? = runCatching {
        // The scope travels in the profileId parameter; both values are URL-encoded.
        val url = endpoint(prefs) + "?clientId=" + URLEncoder.encode(clientId, "UTF-8") + "&profileId=" + URLEncoder.encode(scope, "UTF-8")
        // use closes the response on every path, including the early null.
        client.newCall(request(prefs, url).get().build()).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // A missing or empty body becomes "", which JSONObject rejects by throwing;
            // runCatching then turns that into null.
            parsePayload(JSONObject(response.body?.string().orEmpty()))
        }
    }.getOrNull()

    /**
     * Posts to the bare endpoint, with clientId inside the JSON rather than in the query, through
     * defaultClient. The answer is a PlaybackPostAck wrapping the parsed reply, or null on
     * failure.
     */
    internal fun postPlaybackPayload(
        prefs: SharedPreferences,
        clientId: String,
        profileId: String,
        items: List<PlaybackEntity>,
        deleted: UserDataTombstones,
        watched: WatchedSyncState,
        watchedMutationKeys: Set<String>,
        watchedFullState: Boolean,
        mutationHint: PlaybackMutationHint,
    ): PlaybackPostAck? = runCatching {
        // Nullable item fields are sent as JSON null, not left out; tombstone and watched maps go
        // out as key-to-timestamp objects, and the hint's sets become arrays in their iteration
        // order.
        val body = JSONObject()
            .put("clientId", clientId)
            .put("profileId", profileId)
            .put("items", JSONArray(items.map { itemJson(it, profileId) }))
            .put("deleted", tombstonesJson(deleted))
            .put("watched", JSONObject().put("watchedKeys", JSONObject(watched.watchedKeys)).put("unwatchedKeys", JSONObject(watched.unwatchedKeys)))
            .put("watchedMutationKeys", JSONArray(watchedMutationKeys.toList()))
            .put("watchedFullState", watchedFullState)
            .put("mutationHint", JSONObject().put("contentKeys", JSONArray(mutationHint.contentKeys.toList())).put("seriesIds", JSONArray(mutationHint.seriesIds.toList())))
        val post = request(prefs, endpoint(prefs)).post(body.toString().toRequestBody(JSON_MEDIA)).build()
        defaultClient.newCall(post).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // The reply goes through the same parser as a pull, so a reply with no items still
            // gives a non-null ack.
            PlaybackPostAck(parsePayload(JSONObject(response.body?.string().orEmpty())))
        }
    }.getOrNull()

    /** Keeps the newest server revision seen for this identity. */
    internal fun observeServerRevision(prefs: SharedPreferences, clientId: String, scope: String, payload: RemotePlaybackPayload) {
        // The key includes stateIdentity, so each client, scope and endpoint keeps its own
        // high-water mark.
        val key = "iptv_remote_playback_server_revision_ms_" + stateIdentity(prefs, clientId, scope)
        // Only a larger revision is written, so the mark never moves back; for example, a stored
        // 1700 with a payload of 1650 stays 1700.
        if (payload.serverRevisionMs > prefs.getLong(key, 0L)) prefs.edit().putLong(key, payload.serverRevisionMs).apply()
    }

    /** Server items into the local database, newest wins; a tombstone as new as an item removes it. */
    internal suspend fun mergeRemoteIntoLocal(userDao: UserDao, items: List<RemotePlaybackItem>, scope: String, tombstones: UserDataTombstones) {
        // Tombstones are applied before any item is looked at, each with its own timestamp as the
        // limit passed to deletePlaybackIfNotNewer.
        tombstones.playbackKeys.forEach { (key, atMs) -> userDao.deletePlaybackIfNotNewer(key, atMs) }
        // An item is checked against the later of its key's tombstone and its series' tombstone.
        // For example, an item updated at 1000 with a series tombstone at 1000 is dropped, while
        // one updated at 1001 is upserted.
        items.forEach { item ->
            val deletedAt = maxOf(
                tombstones.playbackKeys[item.contentKey] ?: 0L,
                item.seriesId?.let { tombstones.playbackSeriesIds[it.toString()] } ?: 0L,
            )
            // Ties go to the deletion: >= drops an item whose time equals the tombstone's.
            if (deletedAt >= item.updatedAtMs) return@forEach
            // The entity has no status, profileId or explicitUpdatedAtMs, so those server fields
            // are not stored.
            userDao.upsertPlaybackIfNewer(
                PlaybackEntity(
                    contentKey = item.contentKey, contentType = item.contentType, contentId = item.contentId,
                    seriesId = item.seriesId, season = item.season, episode = item.episode, title = item.title,
                    posterUrl = item.posterUrl, positionMs = item.positionMs, durationMs = item.durationMs,
                    updatedAtMs = item.updatedAtMs,
                )
            )
        }
    }

    /**
     * Every pushed item is sent with status "active" and stamped with the profileId passed in,
     * whatever its local row held.
     */
    private fun itemJson(e: PlaybackEntity, profileId: String) = JSONObject()
        .put("contentKey", e.contentKey).put("contentType", e.contentType).put("contentId", e.contentId)
        .put("seriesId", e.seriesId ?: JSONObject.NULL).put("season", e.season ?: JSONObject.NULL).put("episode", e.episode ?: JSONObject.NULL)
        .put("title", e.title ?: JSONObject.NULL).put("posterUrl", e.posterUrl ?: JSONObject.NULL)
        .put("positionMs", e.positionMs).put("durationMs", e.durationMs).put("status", "active")
        .put("profileId", profileId).put("updatedAtMs", e.updatedAtMs)

    /**
     * Favourite tombstones are sent along with the playback ones, so the server receives the whole
     * tombstone set in one call.
     */
    private fun tombstonesJson(t: UserDataTombstones) = JSONObject()
        .put("favoriteKeys", JSONObject(t.favoriteKeys)).put("playbackKeys", JSONObject(t.playbackKeys))
        .put("playbackSeriesIds", JSONObject(t.playbackSeriesIds))

    /**
     * Each key maps to its long value, or 0 when it is not numeric; a null object gives an empty
     * map.
     */
    private fun longs(o: JSONObject?): Map<String, Long> = o?.keys()?.asSequence()?.associateWith { o.optLong(it, 0L) }.orEmpty()

    /**
     * isNull is true for both a missing key and a JSON null, so either case gives null instead of
     * optInt's 0.
     */
    private fun JSONObject.intOrNull(name: String): Int? = if (isNull(name)) null else optInt(name)

    /**
     * Absent arrays and objects become empty collections, except watched, which stays null when
     * the server sends none, so an absent watched state can be told apart from an empty one.
     */
    private fun parsePayload(root: JSONObject): RemotePlaybackPayload {
        val array = root.optJSONArray("items") ?: JSONArray()
        // Non-object entries are skipped, and so are items with a blank contentKey, since merges
        // and tombstones match on that key. title and posterUrl become null for a JSON null.
        val items = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
            RemotePlaybackItem(
                contentKey = o.optString("contentKey"), contentType = o.optString("contentType"), contentId = o.optInt("contentId"),
                seriesId = o.intOrNull("seriesId"), season = o.intOrNull("season"), episode = o.intOrNull("episode"),
                title = o.optString("title").takeUnless { o.isNull("title") }, posterUrl = o.optString("posterUrl").takeUnless { o.isNull("posterUrl") },
                positionMs = o.optLong("positionMs"), durationMs = o.optLong("durationMs"), status = o.optString("status"),
                profileId = o.optString("profileId"), updatedAtMs = o.optLong("updatedAtMs"),
                explicitUpdatedAtMs = if (o.has("explicitUpdatedAtMs")) o.optLong("explicitUpdatedAtMs") else null,
            )
        }.filter { it.contentKey.isNotBlank() }
        val deleted = root.optJSONObject("deleted")
        val watched = root.optJSONObject("watched")
        // protocolVersion defaults to 1 and serverRevisionMs to 0 when omitted; a revision of 0
        // never advances observeServerRevision's mark.
        return RemotePlaybackPayload(
            items = items,
            deleted = UserDataTombstones(longs(deleted?.optJSONObject("favoriteKeys")), longs(deleted?.optJSONObject("playbackKeys")), longs(deleted?.optJSONObject("playbackSeriesIds"))),
            watched = watched?.let { WatchedSyncState(longs(it.optJSONObject("watchedKeys")), longs(it.optJSONObject("unwatchedKeys"))) },
            protocolVersion = root.optInt("protocolVersion", 1),
            serverRevisionMs = root.optLong("serverRevisionMs", 0L),
        )
    }
}
