/*
 * Keeps, per profile, a JSON object in SharedPreferences that maps each series id to a snapshot of
 * episode ids and timestamps, stored under KEY_PREFIX plus the current subscription scope. capture
 * and remove rewrite the whole blob under the lock, and they refresh an in-memory copy of the last
 * parsed blob. load reuses that copy while the stored string is unchanged. mergeBlobs and
 * mergeRemoteInto combine a remote blob with the local one, keeping the richer snapshot for each
 * series. The remaining helpers use a snapshot and a set of "ep:<id>" watched keys to decide
 * whether a series stays in a continue list.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object SeriesProgressStore {
  const val KEY_PREFIX = "series_progress_v1_"
  private const val MAX_SERIES = 80
  private const val MAX_EPISODES_PER_SERIES = 400

  /**
   * cached is the parse of cachedRaw for the preference key cachedKey, and the three fields are
   * written together under lock.
   */
  @Volatile private var cached: Map<Int, SeriesProgressSnapshot> = emptyMap()
  @Volatile private var cachedRaw: String? = null
  @Volatile private var cachedKey: String? = null
  private val lock = Any()

  fun ownsPreferenceKey(key: String): Boolean = key.startsWith(KEY_PREFIX)

  private fun storageKey(prefs: SharedPreferences, profileId: String): String =
    KEY_PREFIX + UserDataScope.forCurrentSubscription(prefs, profileId)

  fun load(prefs: SharedPreferences, profileId: String): Map<Int, SeriesProgressSnapshot> {
    if (profileId.isBlank()) return emptyMap()
    val key = storageKey(prefs, profileId)
    val raw = prefs.getString(key, null) ?: return emptyMap()
    // The cache is reused only when both the key and the exact stored string match, so any other
    // write to the preference makes the next load parse again.
    if (cachedKey == key && cachedRaw == raw) return cached
    val parsed = parse(raw)
    synchronized(lock) {
      cached = parsed
      cachedRaw = raw
      cachedKey = key
    }
    return parsed
  }

  /**
   * Voir une série = enregistrer la dernière date d’interaction sur la série.
   */
  fun capture(
    prefs: SharedPreferences,
    profileId: String,
    seriesId: Int,
    episodeIds: List<Int>,
    seriesModifiedAtMs: Long,
    nowMs: Long = System.currentTimeMillis(),
  ) {
    if (profileId.isBlank() || seriesId <= 0) return
    // Drops ids that are not positive, keeps the first copy of each duplicate, then keeps the last
    // 400; for example, [3, 0, 3, 5] becomes [3, 5].
    val ids = episodeIds.mapNotNull { it.takeIf { id -> id > 0 } }.distinct().takeLast(MAX_EPISODES_PER_SERIES)
    if (ids.isEmpty()) return
    synchronized(lock) {
      val key = storageKey(prefs, profileId)
      val raw = prefs.getString(key, null)
      // Starts from the stored string rather than the cache, so writes made since the last load
      // are kept.
      val map = LinkedHashMap(parse(raw))
      map[seriesId] =
        SeriesProgressSnapshot(
          episodeIds = ids,
          capturedModifiedAtMs = seriesModifiedAtMs.coerceAtLeast(0L),
          lastPlayedAtMs = nowMs,
          capturedAtMs = nowMs,
        )
      // Above 80 series, only the 80 with the latest lastPlayedAtMs survive, reordered newest
      // first; the series just captured has nowMs, so it stays unless at least 80 others are
      // later.
      val pruned =
        if (map.size <= MAX_SERIES) {
          map
        } else {
          map.entries
            .sortedByDescending { it.value.lastPlayedAtMs }
            .take(MAX_SERIES)
            .associate { it.key to it.value }
        }
      val json = serialize(pruned)
      // apply() updates the in-memory preferences at once, so a following load finds the same
      // string and hits the cache set here.
      prefs.edit().putString(key, json).apply()
      cached = pruned
      cachedRaw = json
      cachedKey = key
    }
  }

  fun shouldStayInContinue(
    snapshot: SeriesProgressSnapshot?,
    watchedKeys: Set<String>,
    currentModifiedAtMs: Long?,
    deletedAtMs: Long = 0L,
  ): Boolean {
    if (snapshot == null) return false
    // A deletion at or after the last play hides the series, while a play after the deletion
    // brings it back.
    if (deletedAtMs > 0L && deletedAtMs >= snapshot.lastPlayedAtMs) return false
    if (firstUnwatchedEpisodeId(snapshot, watchedKeys) != null) return true
    return hasNewContent(snapshot, currentModifiedAtMs)
  }

  fun hasNewContent(
    snapshot: SeriesProgressSnapshot?,
    currentModifiedAtMs: Long?,
    nowMs: Long = System.currentTimeMillis(),
  ): Boolean {
    if (snapshot == null) return false
    // Returns false unless the current and captured modification times are both positive, the
    // current one is newer, and it lies within the last 15 days.
    val current = currentModifiedAtMs?.takeIf { it > 0L } ?: return false
    if (snapshot.capturedModifiedAtMs <= 0L) return false
    if (current <= snapshot.capturedModifiedAtMs) return false
    if (current < nowMs - NEW_CONTENT_WINDOW_MS) return false
    // A capture time in the future is clamped to now. For example, with captured m=1000,
    // current=5000 and c=3000, the result is true; with c=6000 it is false.
    val seenAt = snapshot.capturedAtMs.coerceAtMost(nowMs)
    return seenAt <= 0L || current > seenAt
  }

  fun firstUnwatchedEpisodeId(
    snapshot: SeriesProgressSnapshot?,
    watchedKeys: Set<String>,
  ): Int? {
    if (snapshot == null) return null
    // Follows the stored list order, so the result is the earliest unwatched episode in that
    // order.
    return snapshot.episodeIds.firstOrNull { episodeId ->
      episodeContentKey(episodeId) !in watchedKeys
    }
  }

  fun watchedCount(
    snapshot: SeriesProgressSnapshot?,
    watchedKeys: Set<String>,
  ): Int {
    if (snapshot == null) return 0
    return snapshot.episodeIds.count { episodeId -> episodeContentKey(episodeId) in watchedKeys }
  }

  /**
   * Must match the format of the entries in watchedKeys, or every episode counts as unwatched.
   */
  fun episodeContentKey(episodeId: Int): String = "ep:$episodeId"

  /** Fusion local / distant. */
  fun mergeBlobs(localRaw: String?, remoteRaw: String?): String {
    val local = parse(localRaw)
    val remote = parse(remoteRaw)
    // An empty, null or unparsable remote returns the local data reserialized without pruning; an
    // empty local returns the remote data pruned.
    if (remote.isEmpty()) return serialize(local)
    if (local.isEmpty()) return serialize(prune(remote))
    // Local entries keep their order, and series found only in the remote are appended in remote
    // order.
    val merged = LinkedHashMap(local)
    for ((seriesId, remoteSnap) in remote) {
      val localSnap = merged[seriesId]
      merged[seriesId] =
        if (localSnap == null) {
          remoteSnap
        } else {
          pickRicher(localSnap, remoteSnap)
        }
    }
    return serialize(prune(merged))
  }

  /**
   * When both snapshots have positive, different modification times, the newer one wins. Otherwise
   * the longer episode list wins, then the larger modification time, then the larger id sum, and
   * local wins a full tie. lastPlayedAtMs becomes the maximum of both. Example: local m=100, 2
   * episodes, t=50 against remote m=200, 1 episode, t=40 gives remote with t=50.
   */
  private fun pickRicher(
    local: SeriesProgressSnapshot,
    remote: SeriesProgressSnapshot,
  ): SeriesProgressSnapshot {
    val base =
      when {
        local.capturedModifiedAtMs > 0L &&
          remote.capturedModifiedAtMs > 0L &&
          local.capturedModifiedAtMs != remote.capturedModifiedAtMs ->
          if (remote.capturedModifiedAtMs > local.capturedModifiedAtMs) remote else local
        remote.episodeIds.size > local.episodeIds.size -> remote
        local.episodeIds.size > remote.episodeIds.size -> local
        remote.capturedModifiedAtMs > local.capturedModifiedAtMs -> remote
        local.capturedModifiedAtMs > remote.capturedModifiedAtMs -> local
        remote.episodeIds != local.episodeIds && remote.episodeIds.sum() > local.episodeIds.sum() ->
          remote
        else -> local
      }
    val lastPlayedAtMs = maxOf(local.lastPlayedAtMs, remote.lastPlayedAtMs)
    return if (base.lastPlayedAtMs == lastPlayedAtMs) {
      base
    } else {
      base.copy(lastPlayedAtMs = lastPlayedAtMs)
    }
  }

  /**
   * Same rule as the inline pruning in capture: keep the 80 most recently played.
   */
  private fun prune(map: Map<Int, SeriesProgressSnapshot>): Map<Int, SeriesProgressSnapshot> =
    if (map.size <= MAX_SERIES) {
      map
    } else {
      map.entries
        .sortedByDescending { it.value.lastPlayedAtMs }
        .take(MAX_SERIES)
        .associate { it.key to it.value }
    }

  fun mergeRemoteInto(prefs: SharedPreferences, storageKey: String, remoteRaw: String) {
    // Only keys carrying this store's prefix are written, so other preferences are never touched.
    if (!ownsPreferenceKey(storageKey) || remoteRaw.isBlank()) return
    synchronized(lock) {
      val local = prefs.getString(storageKey, null)
      val merged = mergeBlobs(local, remoteRaw)
      // If the merged text equals the stored text, nothing is written; a missing local value
      // always differs.
      if (merged != local) {
        prefs.edit().putString(storageKey, merged).apply()
        // The cache is refreshed only when it tracks this key; for any other key, load detects the
        // change by comparing strings.
        if (cachedKey == storageKey) {
          cached = parse(merged)
          cachedRaw = merged
        }
      }
    }
  }

  fun purgeProfile(prefs: SharedPreferences, profileId: String) {
    val trimmed = profileId.trim()
    if (trimmed.isBlank()) return
    // The part of the key after the prefix is handed to UserDataScope.belongsToProfile, so every
    // subscription scope of the profile is matched.
    val keysToRemove =
      prefs.all.keys.filter { key ->
        ownsPreferenceKey(key) &&
          UserDataScope.belongsToProfile(key.removePrefix(KEY_PREFIX), trimmed)
      }
    if (keysToRemove.isEmpty()) return
    synchronized(lock) {
      prefs.edit().apply { keysToRemove.forEach { remove(it) } }.apply()
      // Clears the cache if it was holding one of the removed keys.
      if (cachedKey in keysToRemove) {
        cached = emptyMap()
        cachedRaw = null
        cachedKey = null
      }
    }
  }

  fun remove(
    prefs: SharedPreferences,
    profileId: String,
    seriesId: Int,
  ) {
    if (profileId.isBlank() || seriesId <= 0) return
    synchronized(lock) {
      val key = storageKey(prefs, profileId)
      val raw = prefs.getString(key, null)
      val map = parse(raw)
      // Returning here inside synchronized releases the lock without writing anything.
      if (!map.containsKey(seriesId)) return
      val updated = map - seriesId
      val json = serialize(updated)
      prefs.edit().putString(key, json).apply()
      cached = updated
      cachedRaw = json
      cachedKey = key
    }
  }

  private const val NEW_CONTENT_WINDOW_MS = 15L * 24L * 60L * 60L * 1000L

  /**
   * Any JSON error gives an empty map. An entry is skipped if its id is not a positive integer,
   * its node or "e" array is missing, or it has no positive episode id. Missing or negative times
   * become 0.
   */
  private fun parse(raw: String?): Map<Int, SeriesProgressSnapshot> {
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching {
      val obj = JSONObject(raw)
      val out = LinkedHashMap<Int, SeriesProgressSnapshot>()
      obj.keys().forEach { id ->
        val seriesId = id.toIntOrNull() ?: return@forEach
        if (seriesId <= 0) return@forEach
        val node = obj.optJSONObject(id) ?: return@forEach
        val episodes = node.optJSONArray("e") ?: return@forEach
        val episodeIds = buildList(episodes.length()) {
          for (idx in 0 until episodes.length()) {
            val episodeId = episodes.optInt(idx, 0)
            if (episodeId > 0) add(episodeId)
          }
        }
        if (episodeIds.isEmpty()) return@forEach
        out[seriesId] = SeriesProgressSnapshot(
          episodeIds = episodeIds,
          capturedModifiedAtMs = node.optLong("m", 0L).coerceAtLeast(0L),
          lastPlayedAtMs = node.optLong("t", 0L).coerceAtLeast(0L),
          capturedAtMs = node.optLong("c", 0L).coerceAtLeast(0L),
        )
      }
      out
    }.getOrDefault(emptyMap())
  }

  private fun serialize(map: Map<Int, SeriesProgressSnapshot>): String {
    val obj = JSONObject()
    map.forEach { (seriesId, snapshot) ->
      val episodes = JSONArray()
      snapshot.episodeIds.forEach { episodes.put(it) }
      obj.put(
        seriesId.toString(),
        JSONObject().apply {
          put("e", episodes)
          // Zero times are left out here, and parse restores them as 0.
          if (snapshot.capturedModifiedAtMs > 0L) put("m", snapshot.capturedModifiedAtMs)
          if (snapshot.lastPlayedAtMs > 0L) put("t", snapshot.lastPlayedAtMs)
          if (snapshot.capturedAtMs > 0L) put("c", snapshot.capturedAtMs)
        },
      )
    }
    return obj.toString()
  }
}
