package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Cache global (SharedPreferences) du décompte saisons/épisodes par série.
 *
 * Les entrées sont gardées sans expiration temporelle ; seules des valeurs
 * strictement positives sont mémorisées.
 *
 *  - borne de taille : au-delà de [MAX_ENTRIES] entrées, purge des entrées
 *    les plus anciennes (champ checkedAtMs).
 *
 * Accès mémoire (source de vérité, chargée paresseusement au 1er accès), persisté
 * en JSON après chaque écriture.
 */
object SeriesCountsCache {

    private const val KEY = "series_counts_cache_v1"
    private const val MAX_ENTRIES = 1600

    data class Counts(val seasons: Int, val episodes: Int, val checkedAtMs: Long)

    @Volatile private var appPrefs: SharedPreferences? = null
    @Volatile private var memory: ConcurrentHashMap<String, Counts>? = null
    private val lock = Any()

    fun init(prefs: SharedPreferences) { appPrefs = prefs }

    private fun activePlaylistId(prefs: SharedPreferences): String =
        prefs.getString("xtream_active_profile_id", "") ?: ""

    /** Décompte en cache pour cette série sur la playlist active ; null si inconnu. */
    fun getForActive(seriesId: Int): Counts? {
        // Before init, lookups return null and puts are silently ignored.
        val prefs = appPrefs ?: return null
        return get(prefs, activePlaylistId(prefs), seriesId)
    }

    /** Mémorise le décompte de cette série sur la playlist active. */
    fun putForActive(seriesId: Int, seasons: Int, episodes: Int) {
        val prefs = appPrefs ?: return
        put(prefs, activePlaylistId(prefs), seriesId, seasons, episodes)
    }

    /** Clé composite playlist|série. */
    private fun mapKey(playlistId: String?, seriesId: Int): String =
        "${playlistId?.trim().orEmpty()}|$seriesId"

    private fun load(prefs: SharedPreferences): ConcurrentHashMap<String, Counts> {
        memory?.let { return it }
        synchronized(lock) {
            memory?.let { return it }
            val map = ConcurrentHashMap<String, Counts>()
            // Any parse failure, including a missing or malformed stored value, leaves the map
            // empty instead of failing the call.
            runCatching {
                val root = JSONObject(prefs.getString(KEY, null).orEmpty())
                val keys = root.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Entries that are not JSON objects are skipped.
                    val e = root.optJSONObject(k) ?: continue
                    map[k] = Counts(
                        seasons = e.optInt("s", 0),
                        episodes = e.optInt("e", 0),
                        checkedAtMs = e.optLong("t", 0L)
                    )
                }
            }
            memory = map
            return map
        }
    }

    fun get(prefs: SharedPreferences, playlistId: String?, seriesId: Int): Counts? =
        load(prefs)[mapKey(playlistId, seriesId)]

    fun put(
        prefs: SharedPreferences,
        playlistId: String?,
        seriesId: Int,
        seasons: Int,
        episodes: Int
    ) {
        // Non-positive values are never written through put. Loaded entries may still hold 0 from
        // the optInt defaults.
        if (seriesId <= 0 || seasons <= 0 || episodes <= 0) return
        synchronized(lock) {
            val map = load(prefs)
            // Re-putting a series refreshes its timestamp, which protects it from eviction.
            map[mapKey(playlistId, seriesId)] = Counts(seasons, episodes, System.currentTimeMillis())
            // Evicts the oldest checkedAtMs entries to get back to MAX_ENTRIES. For example, 1601
            // entries after an insert means 1 removal.
            if (map.size > MAX_ENTRIES) {
                map.entries
                    .sortedBy { it.value.checkedAtMs }
                    .take(map.size - MAX_ENTRIES)
                    .forEach { map.remove(it.key) }
            }
            // The whole map is reserialized inside the lock, so concurrent puts cannot persist an
            // older snapshot over a newer one.
            val root = JSONObject()
            for ((k, v) in map) {
                root.put(
                    k,
                    JSONObject().apply {
                        put("s", v.seasons)
                        put("e", v.episodes)
                        put("t", v.checkedAtMs)
                    }
                )
            }
            prefs.edit().putString(KEY, root.toString()).apply()
        }
    }
}

/** Libellé « N saisons • M épisodes » ; null si l'un des compteurs est absent ou non positif. */
fun formatSeriesCountsLabel(seasons: Int?, episodes: Int?): String? {
    val s = seasons?.takeIf { it > 0 } ?: return null
    val e = episodes?.takeIf { it > 0 } ?: return null
    // Example: (1, 12) gives "1 saison • 12 épisodes".
    val seasonLabel = if (s > 1) "$s saisons" else "1 saison"
    val episodeLabel = if (e > 1) "$e \u00e9pisodes" else "1 \u00e9pisode"
    return "$seasonLabel \u2022 $episodeLabel"
}
