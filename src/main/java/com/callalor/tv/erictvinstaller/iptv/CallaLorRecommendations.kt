package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.sqlite.db.SupportSQLiteDatabase
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.ProviderWorkIdentityLookup
import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow
import com.callalor.tv.erictvinstaller.iptv.db.searchOptionalStreamSearchFts
import java.net.HttpURLConnection
import java.net.URL
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Nos recommandations" — un rayon de catégorie injecté en tête des rayons
 * VOD / Séries.
 *
 * La liste vient d'un endpoint public, sans authentification
 * ({ items: [{ title, type, image, order, publishDate, createdAt, … }] }).
 *
 * Les titres sont résolus dans le catalogue du fournisseur via l'index commun
 * [CatalogTitleIndex] ; les flux trouvés alimentent un rayon ordinaire.
 */
object CallaLorRecommendations {

    private const val TAG = "StreamTV.Reco"
    const val LABEL = "Nos recommandations"
    const val ENDPOINT = "https://recommendations.example/api/public/recommendations"

    /** Identifiants de catégorie fictifs (négatifs). */
    const val VOD_CATEGORY_ID = -309
    const val SERIES_CATEGORY_ID = -409

    // Les recommandations datées ne restent visibles que si leur date est
    // récente ; celles sans date sont gardées.
    private const val VISIBLE_WINDOW_MS = 31L * 24 * 3600_000 // 31 jours

    // Cache SWR persisté.
    private const val TTL_MS = 6 * 3600_000L
    private const val RETRY_MS = 10 * 60_000L // échec : attendre 10 min avant de réessayer
    private const val LIKE_LIMIT = 1500        // fouille LIKE large
    private const val KEY_JSON = "ef_reco_json_v1"
    private const val KEY_AT = ""
    private const val KEY_IDS_PREFIX = "ef_reco_ids_v1_"

    data class Item(
        val id: Int,
        val title: String,
        val year: Int?,
        val isSeries: Boolean,
        val image: String?,
        val order: Int,
        // Date de publication API (ms). 0 = inconnue -> triée comme
        // la plus ancienne.
        val publishedAtMs: Long = 0L,
    )

    fun categoryIdFor(type: ContentType): Int? = when (type) {
        ContentType.VOD -> VOD_CATEGORY_ID
        ContentType.SERIES -> SERIES_CATEGORY_ID
        else -> null
    }

    fun isRecommendationCategory(type: ContentType, categoryId: Int): Boolean =
        categoryIdFor(type)?.let { it == categoryId } == true

    fun cached(prefs: SharedPreferences): List<Item> = parse(prefs.getString(KEY_JSON, null))

    // Rafraîchissement SWR en tâche de fond.
    // Drapeau : une seule lecture de la liste à la fois.
    @Volatile private var refreshing = false
    private val refreshScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Retourne la liste en cache et rafraîchit si périmée (détaché, non
     *  bloquant). */
    fun refreshIfStale(prefs: SharedPreferences): List<Item> {
        val at = prefs.getLong(KEY_AT, 0L)
        val now = System.currentTimeMillis()
        val c = cached(prefs)
        val stale = at <= 0L || (now - at) >= TTL_MS || c.isEmpty()
        if (stale && (now - lastFailureAtMs) >= RETRY_MS && !refreshing) {
            refreshing = true
            refreshScope.launch {
                try {
                    val json = fetch()
                    val items = parse(json)
                    // Une réponse vide n'écrase pas une liste déjà en cache.
                    if (json != null && (items.isNotEmpty() || c.isEmpty())) {
                        prefs.edit()
                            .putString(KEY_JSON, json)
                            .putLong(KEY_AT, System.currentTimeMillis())
                            .apply()
                        Log.i(TAG, "liste relue : ${items.size} recommandations")
                    } else {
                        lastFailureAtMs = System.currentTimeMillis()
                    }
                } finally {
                    refreshing = false
                }
            }
        }
        return c
    }

    /**
     * Réchauffe la liste en tâche de fond.
     */
    fun prefetch(context: Context) {
        try {
            refreshIfStale(context.applicationContext.getSharedPreferences("", Context.MODE_PRIVATE))
        } catch (_: Throwable) { }
    }

    /** Moment du dernier échec : on attend RETRY_MS avant de réessayer,
     *  en gardant le cache. */
    @Volatile private var lastFailureAtMs = 0L

    private fun fetch(): String? {
        return try {
            val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "StreamMax")
            }
            try {
                if (conn.responseCode != 200) null
                else conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "lecture impossible : ${t.message}")
            null
        }
    }

    private fun parse(json: String?): List<Item> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONObject(json).optJSONArray("items") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val raw = o.optString("title").trim()
                    if (raw.isEmpty()) continue
                    val (title, year) = splitTitle(raw)
                    val kind = o.optString("type").trim().lowercase()
                    val isSeries = kind.startsWith("serie") || kind.startsWith("s\u00e9rie")
                    // Année affichée : année du titre, sinon celle de publishDate.
                    val yearHint = year ?: o.optString("publishDate").trim().take(4)
                        .toIntOrNull()?.takeIf { y -> y in 1880..2100 }
                    // Date réelle pour le tri : publishDate, sinon createdAt.
                    val publishedAtMs = parseDateMs(o.optString("publishDate"))
                        ?: parseDateMs(o.optString("createdAt"))
                    // Date inconnue : gardée ; date connue : seulement si récente.
                    if (publishedAtMs != null &&
                        System.currentTimeMillis() - publishedAtMs > VISIBLE_WINDOW_MS
                    ) continue
                    add(Item(
                        id = o.optInt(""),
                        title = title,
                        year = yearHint,
                        isSeries = isSeries,
                        image = o.optString("image").trim().takeIf { it.isNotEmpty() && it != "null" },
                        order = o.optInt("order"),
                        publishedAtMs = publishedAtMs ?: 0L,
                    ))
                }
            }.sortedWith(
                compareBy<Item> { it.order }
                    .thenByDescending { it.publishedAtMs }
                    .thenByDescending { it.id },
            )
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * Sépare le titre et l'année repérée par le motif ; sans motif exploitable,
     * garde la première partie du titre, sans année.
     */
    internal fun splitTitle(raw: String): Pair<String, Int?> {
        val s = raw.trim()
        val m = Regex("").find(s)
        if (m != null) {
            val head = s.substring(0, m.range.first).trimEnd().trimEnd('-', ' ', '(', ')', '[', ']').trim()
            if (head.isNotEmpty()) return head to m.groupValues[1].toIntOrNull()
        }
        return Regex("").split(s, 2)[0].trim() to null
    }

    /** Lit yyyy-MM-dd (début de ISO accepté) en epoch-ms UTC, null si format exotique. */
    private fun parseDateMs(raw: String?): Long? {
        val s = raw?.trim() ?: return null
        if (s.length < 10 || s == "null") return null
        val parts = s.substring(0, 10).split('-')
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val mo = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        return try {
            GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(y, mo - 1, d, 0, 0, 0)
            }.timeInMillis
        } catch (_: Throwable) {
            null
        }
    }

    /** Signature du cache de liste : change à chaque relecture réussie,
     *  ce qui invalide les ids persistés ci-dessous. */
    private fun stamp(prefs: SharedPreferences): String = prefs.getLong(KEY_AT, 0L).toString()

    /**
     * Ids résolus pour une liste, un état du catalogue et une playlist donnés.
     */
    private class Resolved(
        val stamp: String,
        val catalogUpdatedAtMs: Long,
        val playlistId: String?,
        val ids: List<Int>,
    )
    // Cache mémoire par type (VOD et Séries).
    private val resolved = HashMap<ContentType, Resolved>()
    private val mutex = Mutex()

    suspend fun resolveIds(
        prefs: SharedPreferences,
        catalogDao: IptvDao,
        type: ContentType,
        playlistId: String?,
    ): List<Int> {
        if (type != ContentType.VOD && type != ContentType.SERIES) return emptyList()
        val items = refreshIfStale(prefs).filter { it.isSeries == (type == ContentType.SERIES) }
        if (items.isEmpty()) return emptyList()
        val st = stamp(prefs)
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val liveUpdatedAt = withContext(Dispatchers.IO) {
                    catalogDao.getMaxUpdatedAt(type.name) ?: 0L
                }
                resolved[type]?.takeIf {
                    it.stamp == st && it.catalogUpdatedAtMs == liveUpdatedAt &&
                        it.playlistId == playlistId
                }?.let { return@withContext it.ids }
                // Cache persistant (SharedPreferences) des ids déjà résolus.
                loadPersisted(prefs, type)?.takeIf {
                    it.stamp == st && it.catalogUpdatedAtMs == liveUpdatedAt &&
                        it.playlistId == playlistId
                }?.let { result ->
                    resolved[type] = result
                    return@withContext result.ids
                }
                val t0 = System.currentTimeMillis()
                val built = sharedIndex(type, playlistId)
                val db = if (built == null) openDatabaseOrNull(playlistId) else null
                val uniq = LinkedHashSet<Int>()
                var hitsShared = 0; var hitsFts = 0; var hitsLike = 0
                for (it in items) {
                    val titles = listOf(it.title)
                    if (built != null) {
                        val m = built.findBestAmongWorks(titles, it.year)
                        if (m != null) { uniq.add(m.id); hitsShared++ }
                        continue
                    }
                    // Sans index partagé : recherche FTS, puis LIKE.
                    var found: Int? = null
                    if (db != null) {
                        val pool = runCatching {
                            searchOptionalStreamSearchFts(db, type.name, titles, 96)
                                ?.let { ProviderWorkIdentityLookup.withProviderTmdbIds(db, type.name, it) }
                        }.getOrNull()
                        if (!pool.isNullOrEmpty()) {
                            val m = CatalogTitleIndex.build(pool).findBestAmongWorks(titles, it.year)
                            if (m != null) { found = m.id; hitsFts++ }
                        }
                    }
                    if (found == null) {
                        val token = recoSearchToken(it.title)
                        if (token != null) {
                            val likePool = withContext(
                                Dispatchers.IO
                            ) { catalogDao.searchStreamsByName(type.name, "%$token%", LIKE_LIMIT) }
                                .map {
                                    StreamMatchRow(
                                        it.id, it.name, it.icon,
                                        it.containerExtension, it.year, it.tmdbId,
                                    )
                                }
                            if (likePool.isNotEmpty()) {
                                val m = CatalogTitleIndex.build(likePool).findBestAmongWorks(titles, it.year)
                                if (m != null) { found = m.id; hitsLike++ }
                            }
                        }
                    }
                    if (found != null) uniq.add(found)
                }
                val ids = uniq.toList()
                val result = Resolved(st, liveUpdatedAt, playlistId, ids)
                resolved[type] = result
                persist(prefs, type, result)
                Log.i(TAG, "${type.name} : ${ids.size}/${items.size} recommandations trouvees au catalogue " +
                    "(index partage=$hitsShared" + "" + "$hitsFts, LIKE=$hitsLike, " +
                    "${System.currentTimeMillis() - t0}" + "")
                ids
            }
        }
    }

    /** Index partage du rayon correspondant au playlistId, si disponible. */
    private fun sharedIndex(type: ContentType, playlistId: String?): CatalogTitleIndex? {
        if (playlistId.isNullOrBlank()) return null
        return when (type) {
            ContentType.VOD -> CatalogIndexHolder.getVodLatest(playlistId)?.index
            ContentType.SERIES -> CatalogIndexHolder.getSeriesLatest(playlistId)?.index
            else -> null
        }
    }

    private fun openDatabaseOrNull(playlistId: String?): SupportSQLiteDatabase? {
        val ctx = XtreamApi.appContextOrNull() ?: return null
        return runCatching {
            AppDatabase.get(ctx, playlistId).openHelper.readableDatabase
        }.getOrNull()
    }

    private val STOP_WORDS = setOf(
        "the", "and", "", "des", "", "pour", "avec", "dans", "",
        "", "from", "with", "that", "this", "", "", "", "", "",
        "", "", "", "", "", "", "leur", "", "you", "your",
        "saison", "season", "partie", "part", "film", "serie", "series", "episode",
    )

    /**
     * Jeton de recherche pour le LIKE du matching des recommandations :
     * le mot le plus long (≥3 car.) hors mots vides, de préférence en ASCII ;
     * si tous les mots sont des mots vides, le plus long d'entre eux.
     * Null si aucun mot ≥3.
     */
    internal fun recoSearchToken(title: String): String? {
        val words = title.split(Regex(""))
            .map { it.trim() }
            .filter { it.length >= 3 }
        if (words.isEmpty()) return null
        val nonStop = words.filter { it.lowercase() !in STOP_WORDS }
        val pool = nonStop.ifEmpty { words }
        val ascii = pool.filter { w -> w.all { it.code < 0x80 } }
        return (ascii.ifEmpty { pool }).maxByOrNull { it.length }
    }

    // --- Cache PERSISTANT des ids résolus ---

    private fun persist(prefs: SharedPreferences, type: ContentType, r: Resolved) {
        try {
            val obj = JSONObject()
                .put("stamp", r.stamp)
                .put("", r.catalogUpdatedAtMs)
                .put("", r.playlistId ?: "")
                .put("ids", JSONArray().apply { r.ids.forEach { put(it) } })
            prefs.edit().putString(KEY_IDS_PREFIX + type.name, obj.toString()).apply()
        } catch (_: Throwable) { }
    }

    private fun loadPersisted(prefs: SharedPreferences, type: ContentType): Resolved? {
        val raw = prefs.getString(KEY_IDS_PREFIX + type.name, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            val arr = obj.optJSONArray("ids") ?: JSONArray()
            val ids = (0 until arr.length()).map { arr.getInt(it) }
            Resolved(
                obj.optString("stamp"),
                obj.optLong(""),
                obj.optString("").takeIf { it.isNotBlank() },
                ids,
            )
        } catch (_: Throwable) { null }
    }

    /** Convertit les ids résolus en flux Xtream actifs, en PRÉSERVANT l'ordre,
     *  puis applique le filtre de visibilité. */
    suspend fun resolveStreams(
        prefs: SharedPreferences,
        catalogDao: IptvDao,
        type: ContentType,
        playlistId: String?,
        filterVisible: (ContentType, List<XtreamStream>) -> List<XtreamStream>,
    ): List<XtreamStream> {
        val ids = resolveIds(prefs, catalogDao, type, playlistId)
        if (ids.isEmpty()) return emptyList()
        return withContext(Dispatchers.IO) {
            val byId = catalogDao.getStreamsByIds(type.name, ids)
                .filter { it.isActive }
                .associateBy { it.id }
            val streams = ids.mapNotNull { byId[it] }.map { appRootStreamEntityToXtream(type, it) }
            filterVisible(type, streams)
        }
    }
}
