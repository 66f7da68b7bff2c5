/*
 * Gathers the home screen's row builders and its SharedPreferences cache of sections. Most fast
 * rows take favourites, playback records or id lists, cut them to ROW_LIMIT, fetch the matching
 * catalogue streams with one getStreamsByIds call, and map them back in the caller's order,
 * skipping ids the active catalogue lacks. Several public members only delegate to loaders or to
 * package-level functions. Sections are stored as a JSON array under a key made of prefix, profile
 * and scope. parsedCache keeps the last decoded text per key, while lastBuildSlowAtMs and the TMDB
 * trending caches live only in memory.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moteur de l'accueil : rails rapides (catalogue local, favoris, lectures) et lents, cache des
 * sections par profil et abonnement. buildFast et buildSlow sont écrits à part (BuildFastSections.kt,
 * HomeEngineBuildSlow.kt) comme extensions de cet objet.
 */
object HomeEngine {
    /**
     * Two prefixes keep the full home sections and the slow sections under separate keys for the
     * same profile and scope.
     */
    private const val HOME_CACHE_PREFIX = "home_sections_v3_"
    private const val SLOW_CACHE_PREFIX = "home_slow_sections_v3_"
    /**
     * Caps every row built here, and is applied to favourites and ids before the catalogue query.
     */
    private const val ROW_LIMIT = 30

    /** Rails qui n'existent qu'avec un catalogue synchronisé : l'accueil est complet avec l'un d'eux. */
    private val CATALOG_ROW_KEYS = setOf("latest_vod", "latest_series")

    /**
     * Keyed by buildSlowDebounceKey, not by the cache key; memory only, so it is empty after a
     * process restart or clearMemoryCaches.
     */
    private val lastBuildSlowAtMs = ConcurrentHashMap<String, Long>()

    // Dernier texte lu par clé de préférence et ses sections décodées ; relu si le texte change.
    private val parsedCache = ConcurrentHashMap<String, Pair<String, List<HomeSection>>>()

    /**
     * Built as prefix, then the profile id through safeProfileIdHome, then "__", then the scope; a
     * null scope gives a key ending in "__".
     */
    private fun cacheKey(prefix: String, profileId: String?, scope: String?): String =
        prefix + profileId.safeProfileIdHome() + "__" + scope.orEmpty()

    fun readCachedHomeSections(prefs: SharedPreferences, profileId: String?, scopeKey: String?): List<HomeSection> =
        readSections(prefs, cacheKey(HOME_CACHE_PREFIX, profileId, scopeKey))

    fun persistHomeSections(prefs: SharedPreferences, profileId: String?, scope: String?, sections: List<HomeSection>) {
        writeSections(prefs, cacheKey(HOME_CACHE_PREFIX, profileId, scope), sections)
    }

    /** L'environnement d'accueil est complet quand un rail issu du catalogue (derniers ajouts) a du contenu. */
    fun hasCompleteHomeEnvironment(sections: List<HomeSection>?): Boolean =
        sections.orEmpty().any { it.key in CATALOG_ROW_KEYS && it.items.isNotEmpty() }

    /**
     * Clears only memory: the stored prefs stay, so the next read parses them again. The trending
     * caches are not cleared here.
     */
    fun clearMemoryCaches() {
        lastBuildSlowAtMs.clear()
        parsedCache.clear()
    }

    /**
     * Unlike the cache keys, this key uses the playlist name rather than the scope.
     */
    fun buildSlowDebounceKey(profileId: String, playlistName: String): String =
        profileId.safeProfileIdHome() + "__" + playlistName

    /**
     * Returns 0 for a key never set.
     */
    fun getLastBuildSlowAtMs(key: String): Long = lastBuildSlowAtMs[key] ?: 0L

    fun setLastBuildSlowAtMs(key: String, ms: Long) {
        lastBuildSlowAtMs[key] = ms
    }

    /** Sections lentes en cache, sans celles dont la clé est déjà dans l'accueil. */
    fun readCachedSlowSections(
        prefs: SharedPreferences,
        profileId: String,
        scope: String,
        existingKeys: Set<String>,
    ): List<HomeSection> =
        readSections(prefs, cacheKey(SLOW_CACHE_PREFIX, profileId, scope)).filter { it.key !in existingKeys }

    fun persistSlowSections(prefs: SharedPreferences, profileId: String, scope: String, sections: List<HomeSection>) {
        writeSections(prefs, cacheKey(SLOW_CACHE_PREFIX, profileId, scope), sections)
    }

    /** Marque comme favoris les films et séries présents dans les favoris du profil. */
    fun decorateMediaFavoriteBadges(
        prefs: SharedPreferences,
        profileId: String,
        favorites: List<FavoriteEntity>,
        playbacks: List<PlaybackEntity>,
        sections: List<HomeSection>,
    ): List<HomeSection> {
        // A favourite matches when its contentType equals the entry kind's name and the ids are
        // equal, for example "VOD" with id 42.
        val favoriteKeys = favorites.mapTo(HashSet()) { it.contentType to it.contentId }
        return sections.map { section ->
            section.copy(items = section.items.map { entry ->
                val media = entry.kind == HomeEntryKind.VOD || entry.kind == HomeEntryKind.SERIES
                // Only VOD and SERIES entries are recomputed, so a film removed from favourites
                // goes back to false; live and radio entries keep their flag as given.
                if (media) entry.copy(isFavorite = (entry.kind.name to entry.id) in favoriteKeys) else entry
            })
        }
    }

    // --- Rails rapides ---

    suspend fun buildFavoriteMovies(
        prefs: SharedPreferences,
        profileId: String,
        favorites: List<FavoriteEntity>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = buildFavoriteMedia(favorites, catalogDao, ContentType.VOD, HomeEntryKind.VOD)

    suspend fun buildFavoriteSeries(
        prefs: SharedPreferences,
        profileId: String,
        favorites: List<FavoriteEntity>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = buildFavoriteMedia(favorites, catalogDao, ContentType.SERIES, HomeEntryKind.SERIES)

    private suspend fun buildFavoriteMedia(
        favorites: List<FavoriteEntity>,
        catalogDao: IptvDao,
        type: ContentType,
        kind: HomeEntryKind,
    ): List<HomeEntry> {
        // Newest favourites first, cut to ROW_LIMIT before the query, so a favourite missing from
        // the catalogue shortens the row rather than letting an older one take its place.
        val favs = favorites.filter { it.contentType == type.name }.sortedByDescending { it.updatedAtMs }.take(ROW_LIMIT)
        if (favs.isEmpty()) return emptyList()
        // Un favori absent du catalogue actif n'est pas affiché.
        val streams = catalogDao.getStreamsByIds(type.name, favs.map { it.contentId }).associateBy { it.id }
        return favs.mapNotNull { fav ->
            val stream = streams[fav.contentId] ?: return@mapNotNull null
            // The catalogue poster comes first, and the poster saved with the favourite is the
            // fallback.
            stream.toHomeEntry(kind).copy(posterUrl = stream.posterOrNull() ?: fav.posterUrl, isFavorite = true)
        }
    }

    // Les chaînes favorites du profil (TvRadioFavoritesStore), lues à chaque chargement.
    suspend fun buildFavoriteLive(prefs: SharedPreferences, profileId: String, catalogDao: IptvDao): List<HomeEntry> =
        FavoriteLiveLoader(prefs, profileId, catalogDao).load()

    // Dans l'ordre des favoris ; une chaîne absente du catalogue actif est sautée.
    suspend fun buildFavoriteLive(prefs: SharedPreferences, profileId: String, ids: List<Int>, catalogDao: IptvDao): List<HomeEntry> =
        buildByIds(catalogDao, ContentType.LIVE, HomeEntryKind.LIVE, ids).map { it.copy(isFavorite = true) }

    // Les radios favorites du profil (TvRadioFavoritesStore), lues à chaque chargement.
    suspend fun buildFavoriteRadio(prefs: SharedPreferences, profileId: String, catalogDao: IptvDao): List<HomeEntry> =
        FavoriteRadioLoader(prefs, profileId, catalogDao).load()

    // Dans l'ordre des favoris ; une radio absente du catalogue actif est sautée.
    suspend fun buildFavoriteRadio(prefs: SharedPreferences, profileId: String, ids: List<Int>, catalogDao: IptvDao): List<HomeEntry> =
        buildByIds(catalogDao, ContentType.RADIO, HomeEntryKind.RADIO, ids).map { it.copy(isFavorite = true) }

    suspend fun continueMovies(playbacks: List<PlaybackEntity>, catalogDao: IptvDao): List<HomeEntry> =
        ContinueMoviesLoader(playbacks, catalogDao).load()

    suspend fun continueSeries(
        playbacks: List<PlaybackEntity>,
        catalogDao: IptvDao,
        prefs: SharedPreferences,
        profileId: String,
        playlistId: String,
    ): List<HomeEntry> = ContinueSeriesLoader(playbacks, catalogDao, prefs, profileId, playlistId).load()

    /** Films commencés et non terminés, le plus récent d'abord. */
    suspend fun buildContinueMovies(playbacks: List<PlaybackEntity>, catalogDao: IptvDao): List<HomeEntry> {
        // Keeps playbacks with a position above zero that are not at 95 % or more of a known
        // duration. For example, 5 700 000 of 6 000 000 ms counts as finished. With durationMs 0
        // nothing counts as finished, so any started movie is listed.
        val started = playbacks
            .filter { it.contentType == ContentType.VOD.name && it.positionMs > 0L && !it.isFinished() }
            .sortedByDescending { it.updatedAtMs }
            .take(ROW_LIMIT)
        if (started.isEmpty()) return emptyList()
        val streams = catalogDao.getStreamsByIds(ContentType.VOD.name, started.map { it.contentId }).associateBy { it.id }
        return started.mapNotNull { playback ->
            val stream = streams[playback.contentId] ?: return@mapNotNull null
            stream.toHomeEntry(HomeEntryKind.VOD).copy(progress = playback.progress())
        }
    }

    /** Séries dont un épisode a été lu, une entrée par série, la plus récente d'abord. */
    suspend fun buildContinueSeries(
        playbacks: List<PlaybackEntity>,
        catalogDao: IptvDao,
        prefs: SharedPreferences,
        profileId: String,
        playlistId: String,
    ): List<HomeEntry> {
        // Sorting before distinctBy keeps each series' most recent playback; episodes of series 7
        // at times 100 and 300 keep the one at 300.
        val latestBySeries = playbacks
            .filter { it.seriesId != null }
            .sortedByDescending { it.updatedAtMs }
            .distinctBy { it.seriesId }
            .take(ROW_LIMIT)
        if (latestBySeries.isEmpty()) return emptyList()
        val streams = catalogDao.getStreamsByIds(ContentType.SERIES.name, latestBySeries.mapNotNull { it.seriesId })
            .associateBy { it.id }
        return latestBySeries.mapNotNull { playback ->
            val stream = streams[playback.seriesId] ?: return@mapNotNull null
            // Progress is that of the latest episode played, not of the whole series.
            stream.toHomeEntry(HomeEntryKind.SERIES).copy(progress = playback.progress())
        }
    }

    /**
     * The full package qualifier makes the call reach the package-level liveRow; an unqualified
     * name inside this object would resolve to this member.
     */
    suspend fun liveRow(
        prefs: SharedPreferences,
        profileId: String,
        recentLiveIds: List<Int>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = com.callalor.tv.erictvinstaller.iptv.liveRow(prefs, profileId, recentLiveIds, catalogDao)

    /**
     * Qualified for the same reason as liveRow above.
     */
    suspend fun radioRow(
        prefs: SharedPreferences,
        profileId: String,
        recentRadioIds: List<Int>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = com.callalor.tv.erictvinstaller.iptv.radioRow(prefs, profileId, recentRadioIds, catalogDao)

    suspend fun buildRecentLive(
        prefs: SharedPreferences,
        profileId: String,
        ids: List<Int>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = buildByIds(catalogDao, ContentType.LIVE, HomeEntryKind.LIVE, ids)

    suspend fun buildRecentRadio(
        prefs: SharedPreferences,
        profileId: String,
        ids: List<Int>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = buildByIds(catalogDao, ContentType.RADIO, HomeEntryKind.RADIO, ids)

    // Garde l'ordre des ids donnés ; un id absent du catalogue actif est sauté.
    private suspend fun buildByIds(catalogDao: IptvDao, type: ContentType, kind: HomeEntryKind, ids: List<Int>): List<HomeEntry> {
        // Duplicates are removed before the cap, so a repeated id does not use up one of the
        // ROW_LIMIT slots.
        val wanted = ids.distinct().take(ROW_LIMIT)
        if (wanted.isEmpty()) return emptyList()
        val streams = catalogDao.getStreamsByIds(type.name, wanted).associateBy { it.id }
        return wanted.mapNotNull { id -> streams[id]?.toHomeEntry(kind) }
    }

    suspend fun latestMovies(catalogDao: IptvDao): List<HomeEntry> = LatestMoviesLoader(catalogDao).load()

    suspend fun latestSeries(catalogDao: IptvDao): List<HomeEntry> = latestSeriesRow(catalogDao)

    /**
     * Order and count come from the DAO query, which is limited to ROW_LIMIT.
     */
    suspend fun buildLatestAddedByType(catalogDao: IptvDao, type: ContentType, kind: HomeEntryKind): List<HomeEntry> =
        catalogDao.getLatestStreamsByAddedAt(type.name, ROW_LIMIT).map { it.toHomeEntry(kind) }

    // --- Rails lents ---
    // Les recommandations locales et les tops TMDB ne sont pas encore dans le programme : ces
    // sections ne sont pas construites et buildSlow les saute. « Nos recommandations » vient de
    // CallaLorRecommendations ; la sélection IA du jour de HomeAiSelectionSection.

    suspend fun buildAiSelectionSection(prefs: SharedPreferences, catalogDao: IptvDao): HomeSection? =
        aiSelectionSection(prefs, catalogDao)

    suspend fun refreshDailyAiSection(
        prefs: SharedPreferences,
        profileId: String,
        favorites: List<FavoriteEntity>,
        playbacks: List<PlaybackEntity>,
        catalogDao: IptvDao,
        sections: List<HomeSection>,
    ): List<HomeSection> = refreshDailyAiSectionList(prefs, catalogDao, sections, profileId, favorites, playbacks)

    suspend fun buildRecommendedMoviesSection(
        favorites: List<FavoriteEntity>,
        playbacks: List<PlaybackEntity>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = emptyList()

    suspend fun buildRecommendedSeriesSection(
        favorites: List<FavoriteEntity>,
        playbacks: List<PlaybackEntity>,
        catalogDao: IptvDao,
    ): List<HomeEntry> = emptyList()

    /**
     * A null playlist id is passed on as an empty string, as in the series variant below.
     */
    suspend fun buildEforyouRecoVodSection(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String?): List<HomeEntry> =
        efRecoMovies(prefs, catalogDao, playlistId.orEmpty())

    suspend fun buildEforyouRecoSeriesSection(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String?): List<HomeEntry> =
        efRecoSeries(prefs, catalogDao, playlistId.orEmpty())

    /** « Nos recommandations » : les titres de la liste trouvés au catalogue, actifs, dans l'ordre de la liste. */
    suspend fun buildCallaLorReco(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String, type: ContentType): List<HomeEntry> {
        // A blank playlist id is passed on as null.
        val ids = CallaLorRecommendations.resolveIds(prefs, catalogDao, type, playlistId.takeIf { it.isNotBlank() })
        if (ids.isEmpty()) return emptyList()
        val kind = if (type == ContentType.SERIES) HomeEntryKind.SERIES else HomeEntryKind.VOD
        // Inactive streams are dropped; the cap comes after mapping, so missing or inactive ids do
        // not shorten the row when enough later ids resolve.
        val byId = catalogDao.getStreamsByIds(type.name, ids).filter { it.isActive }.associateBy { it.id }
        return ids.mapNotNull { byId[it]?.toHomeEntry(kind) }.take(ROW_LIMIT)
    }

    // Tendances TMDB gardées 6 h en mémoire par clé (fonds de l'accueil).
    private val trendingMoviesCache = ConcurrentHashMap<String, Pair<Long, List<TmdbClient.TmdbMovie>>>()
    private val trendingSeriesCache = ConcurrentHashMap<String, Pair<Long, List<TmdbClient.TmdbShow>>>()
    /**
     * 6 × 3 600 000 = 21 600 000 ms.
     */
    private const val TRENDING_TTL_MS = 6 * 3600_000L

    suspend fun getCachedTrendingMovies(apiKey: String, prefs: SharedPreferences): List<TmdbClient.TmdbMovie> {
        val now = System.currentTimeMillis()
        // The cache is reused only when it is under 6 h old and not empty, so an empty fetch is
        // retried on the next call. Example: fetched at t, reused at t+5 h, fetched again at t+6
        // h.
        trendingMoviesCache[apiKey]?.takeIf { now - it.first < TRENDING_TTL_MS && it.second.isNotEmpty() }?.let { return it.second }
        // The time stored is taken before the fetch, so the 6 h window starts when the request
        // began.
        return TmdbClient.fetchTrendingMovies(apiKey, max = 20).also { trendingMoviesCache[apiKey] = now to it }
    }

    suspend fun getCachedTrendingSeries(apiKey: String, prefs: SharedPreferences): List<TmdbClient.TmdbShow> {
        val now = System.currentTimeMillis()
        trendingSeriesCache[apiKey]?.takeIf { now - it.first < TRENDING_TTL_MS && it.second.isNotEmpty() }?.let { return it.second }
        return TmdbClient.fetchTrendingSeries(apiKey, max = 20).also { trendingSeriesCache[apiKey] = now to it }
    }

    suspend fun buildTmdbTopMoviesSection(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String?): List<HomeEntry> =
        emptyList()

    suspend fun buildTmdbTopSeriesSection(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String?): List<HomeEntry> =
        emptyList()

    // --- Entrées et cache ---

    private fun StreamEntity.posterOrNull(): String? = (icon ?: cover)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Blank poster and rating become null, and a missing server added time becomes 0.
     */
    private fun StreamEntity.toHomeEntry(kind: HomeEntryKind): HomeEntry = HomeEntry(
        kind = kind,
        id = id,
        title = name,
        posterUrl = posterOrNull(),
        rating = rating?.trim()?.takeIf { it.isNotEmpty() },
        addedAtMs = serverAddedAtMs ?: 0L,
        serverModifiedAtMs = serverModifiedAtMs,
        categoryId = categoryId,
    )

    // Une lecture à 95 % ou plus compte comme terminée.
    private fun PlaybackEntity.isFinished(): Boolean = durationMs > 0L && positionMs >= durationMs * 95 / 100

    /**
     * Null without a known duration; otherwise position over duration, clamped to 0..1. For
     * example, 3 000 000 of 6 000 000 ms gives 0.5.
     */
    private fun PlaybackEntity.progress(): Float? =
        if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else null

    private fun readSections(prefs: SharedPreferences, key: String): List<HomeSection> {
        // Missing or blank text gives an empty list and leaves parsedCache as it was.
        val raw = prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: return emptyList()
        // The cached decode is returned only when the stored text is identical, so a write from
        // elsewhere forces a fresh parse.
        parsedCache[key]?.let { (text, sections) -> if (text == raw) return sections }
        // Un cache illisible compte comme absent.
        val sections = runCatching { decodeSections(raw) }.getOrDefault(emptyList())
        // A failed parse is cached as an empty list too, so the same unreadable text is not parsed
        // again.
        parsedCache[key] = raw to sections
        return sections
    }

    private fun writeSections(prefs: SharedPreferences, key: String, sections: List<HomeSection>) {
        val raw = encodeSections(sections)
        prefs.edit().putString(key, raw).apply()
        // Stores the given list itself, so the next read of this text returns it without parsing,
        // even before apply has finished writing.
        parsedCache[key] = raw to sections
    }

    private fun encodeSections(sections: List<HomeSection>): String = JSONArray().apply {
        sections.forEach { section ->
            put(JSONObject().apply {
                put("key", section.key)
                put("title", section.title)
                // Optional fields are omitted when null, and decode turns an absent or empty
                // string back into null.
                section.effectiveDateParis?.let { put("effectiveDateParis", it) }
                put("items", JSONArray().apply { section.items.forEach { put(encodeEntry(it)) } })
            })
        }
    }.toString()

    private fun encodeEntry(e: HomeEntry): JSONObject = JSONObject().apply {
        put("kind", e.kind.name)
        put("id", e.id)
        put("title", e.title)
        e.posterUrl?.let { put("posterUrl", it) }
        e.subtitle?.let { put("subtitle", it) }
        e.progress?.let { put("progress", it.toDouble()) }
        e.rating?.let { put("rating", it) }
        put("isFavorite", e.isFavorite)
        e.favoriteSymbol?.let { put("favoriteSymbol", it) }
        put("isParentalProtected", e.isParentalProtected)
        put("addedAtMs", e.addedAtMs)
        put("showRecentUpdateDot", e.showRecentUpdateDot)
        e.serverModifiedAtMs?.let { put("serverModifiedAtMs", it) }
        e.categoryId?.let { put("categoryId", it) }
    }

    /**
     * A section element that is not an object is skipped. A section without "key" makes getString
     * throw, and readSections then treats the whole cache as empty.
     */
    private fun decodeSections(raw: String): List<HomeSection> {
        val array = JSONArray(raw)
        return (0 until array.length()).mapNotNull { i ->
            val obj = array.optJSONObject(i) ?: return@mapNotNull null
            // A section with no items array is decoded with no entries.
            val items = obj.optJSONArray("items") ?: JSONArray()
            HomeSection(
                key = obj.getString("key"),
                title = obj.optString("title"),
                items = (0 until items.length()).mapNotNull { j -> items.optJSONObject(j)?.let(::decodeEntry) },
                effectiveDateParis = obj.optString("effectiveDateParis").takeIf { it.isNotEmpty() },
            )
        }
    }

    private fun decodeEntry(o: JSONObject): HomeEntry? {
        // An unknown or missing kind drops only that entry.
        val kind = runCatching { HomeEntryKind.valueOf(o.optString("kind")) }.getOrNull() ?: return null
        // The has() checks keep progress, serverModifiedAtMs and categoryId null when absent; the
        // opt calls alone would give NaN or 0.
        return HomeEntry(
            kind = kind,
            id = o.optInt("id"),
            title = o.optString("title"),
            posterUrl = o.optString("posterUrl").takeIf { it.isNotEmpty() },
            subtitle = o.optString("subtitle").takeIf { it.isNotEmpty() },
            progress = if (o.has("progress")) o.optDouble("progress").toFloat() else null,
            rating = o.optString("rating").takeIf { it.isNotEmpty() },
            isFavorite = o.optBoolean("isFavorite"),
            favoriteSymbol = o.optString("favoriteSymbol").takeIf { it.isNotEmpty() },
            isParentalProtected = o.optBoolean("isParentalProtected"),
            addedAtMs = o.optLong("addedAtMs"),
            showRecentUpdateDot = o.optBoolean("showRecentUpdateDot"),
            serverModifiedAtMs = if (o.has("serverModifiedAtMs")) o.optLong("serverModifiedAtMs") else null,
            categoryId = if (o.has("categoryId")) o.optInt("categoryId") else null,
        )
    }
}
