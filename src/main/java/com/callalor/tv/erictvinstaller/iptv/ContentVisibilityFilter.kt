/*
 * Applies a profile's hidden items and hidden categories to content lists and to catalog counts,
 * so that lists and counters agree. load builds a ContentVisibilityState once from shared
 * preferences, and every filter and count method takes that state, so callers load it first. The
 * list filters keep the input order and return the input list itself when there is nothing to
 * filter. The count methods ask the DAO for active-stream counts, subtract the hidden ones and
 * clamp at zero. appRootReadVisibleCachedHomeSections chains load, the cached home sections and
 * filterHomeSections, and returns an empty list if any step throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import com.callalor.tv.erictvinstaller.iptv.db.StreamPosterRow

/** Sections d'accueil en cache, filtrées selon la visibilité du profil ; liste vide en cas d'erreur. */
fun appRootReadVisibleCachedHomeSections(
    prefs: SharedPreferences,
    profileId: String?,
    playlistName: String?,
    activePlaylistId: String?
): List<HomeSection> =
    runCatching {
        val settings = ContentVisibilityFilter.load(prefs, profileId, activePlaylistId)
        val cached = HomeEngine.readCachedHomeSections(prefs, profileId, playlistName)
        ContentVisibilityFilter.filterHomeSections(settings, cached)
    }.getOrDefault(emptyList())

/**
 * Applique le masquage de contenu (items et catégories masqués) sur n'importe quelle liste de contenu.
 * Utiliser partout où des items (streams, posters, résultats de recherche) sont listés
 * ET leur nombre affiché, pour que les listes et les compteurs restent cohérents.
 */
object ContentVisibilityFilter {

    fun load(
        prefs: SharedPreferences,
        profileId: String?,
        activePlaylistId: String?
    ): ContentVisibilityState {
        // Hidden IDs are looked up under the subscription scope from UserDataScope, while hidden
        // categories use the raw profile ID and the active playlist ID. A scope with no stored
        // entry gets a freshly built TvProfilePreferences for that scope.
        val userScope = UserDataScope.forCurrentSubscription(prefs, profileId)
        val profile = TvUserPreferencesStore.load(prefs)
            .profiles[userScope]
            ?: TvProfilePreferences(userScope)
        return ContentVisibilityState(
            liveHiddenIds = profile.hiddenChannels.ids,
            radioHiddenIds = profile.radio.hiddenIds,
            vodHiddenIds = profile.movies.hiddenIds,
            seriesHiddenIds = profile.series.hiddenIds,
            liveHiddenCategoryIds = hiddenCategoryIds(prefs, profileId, activePlaylistId, ContentType.LIVE),
            radioHiddenCategoryIds = hiddenCategoryIds(prefs, profileId, activePlaylistId, ContentType.RADIO),
            vodHiddenCategoryIds = hiddenCategoryIds(prefs, profileId, activePlaylistId, ContentType.VOD),
            seriesHiddenCategoryIds = hiddenCategoryIds(prefs, profileId, activePlaylistId, ContentType.SERIES)
        )
    }

    fun filterXtreamStreams(
        state: ContentVisibilityState,
        type: ContentType,
        items: List<XtreamStream>
    ): List<XtreamStream> {
        if (items.isEmpty()) return items
        // Shortcut: when nothing is hidden for this type, the same list is returned without a
        // filtering pass.
        if (state.hiddenIds(type).isEmpty() && state.hiddenCategoryIds(type).isEmpty()) return items
        return items.filter { state.isVisible(type, it.id, it.categoryId) }
    }

    fun filterStreamEntities(
        state: ContentVisibilityState,
        items: List<StreamEntity>
    ): List<StreamEntity> {
        if (items.isEmpty()) return items
        // There is no per-type shortcut here because each entity carries its own type string.
        // Entities whose type does not parse stay visible.
        return items.filter { isVisible(state, it) }
    }

    fun filterPosterRows(
        state: ContentVisibilityState,
        type: ContentType,
        rows: List<StreamPosterRow>
    ): List<StreamPosterRow> {
        if (rows.isEmpty()) return rows
        if (state.hiddenIds(type).isEmpty() && state.hiddenCategoryIds(type).isEmpty()) return rows
        return rows.filter { state.isVisible(type, it.id, it.categoryId) }
    }

    /** ⚠ `contentType` null (section mixte) : non filtré par ce helper —
     * à traiter séparément là où l'item exact est connu. */
    internal fun filterPosterEntries(
        state: ContentVisibilityState,
        entries: List<PosterEntry>
    ): List<PosterEntry> {
        if (entries.isEmpty()) return entries
        return entries.filter { entry ->
            val type = entry.contentType ?: return@filter true
            state.isVisible(type, entry.id, entry.categoryId)
        }
    }

    fun filterHomeSections(
        state: ContentVisibilityState,
        sections: List<HomeSection>
    ): List<HomeSection> {
        if (sections.isEmpty()) return sections
        return sections.mapNotNull { section ->
            val visibleItems = section.items.filter { entry ->
                state.isVisible(entry.kind.toContentType(), entry.id, entry.categoryId)
            }
            // A section with no visible entries left is dropped entirely rather than kept empty.
            // For example, a section whose three entries are all hidden disappears.
            if (visibleItems.isEmpty()) null else section.copy(items = visibleItems)
        }
    }

    fun filterProgramResults(
        state: ContentVisibilityState,
        results: List<SearchProgramResultUi>
    ): List<SearchProgramResultUi> {
        if (results.isEmpty()) return results
        // Program results are judged by their attached stream, so hiding a channel also hides its
        // programs.
        return results.filter { isVisible(state, it.stream) }
    }

    fun isVisible(state: ContentVisibilityState, stream: StreamEntity): Boolean {
        // The type string must match a ContentType name exactly, because valueOf is
        // case-sensitive. "vod" or an unknown value makes it throw, and the stream is treated as
        // visible.
        val type = stream.type.toContentTypeOrNull() ?: return true
        return state.isVisible(type, stream.id, stream.categoryId)
    }

    fun isVisible(state: ContentVisibilityState, stream: XtreamStream): Boolean {
        return state.isVisible(stream.type, stream.id, stream.categoryId)
    }

    /** Nombre réellement visible par l'utilisateur, après application de
     * toutes les catégories et de tous les IDs masqués : streams actifs
     * moins les items masqués. */
    suspend fun visibleActiveCount(
        catalogDao: IptvDao,
        type: ContentType,
        state: ContentVisibilityState
    ): Int {
        val hiddenCategories = state.hiddenCategoryIds(type)
        val hiddenIds = state.hiddenIds(type).asIntIds()
        if (hiddenCategories.isEmpty() && hiddenIds.isEmpty()) {
            return catalogDao.countActiveStreams(type.name)
        }
        // The hidden total has two disjoint parts: every active stream in a hidden category, plus
        // hidden IDs whose category is not hidden. An item hidden both ways is therefore
        // subtracted once. For example, with 100 active streams, hidden category 5 holding 20 and
        // hidden IDs {7, 8} where only 8 lies outside category 5, the result is 100 − 20 − 1 = 79.
        val hiddenByCategory = hiddenCategories.sumOf { categoryId ->
            catalogDao.countActiveStreamsByCategory(type.name, categoryId)
        }
        val hiddenByIdOnly = catalogDao.getActiveStreamsByIdsChunked(type.name, hiddenIds)
            .count { it.categoryId !in hiddenCategories }
        return (catalogDao.countActiveStreams(type.name) - hiddenByCategory - hiddenByIdOnly)
            .coerceAtLeast(0)
    }

    /** Nombre visible d'items dans UNE catégorie spécifique, après
     * application des IDs masqués. */
    suspend fun visibleCategoryCount(
        catalogDao: IptvDao,
        type: ContentType,
        categoryId: Int,
        state: ContentVisibilityState
    ): Int {
        // A hidden category returns 0 without querying the DAO.
        if (categoryId in state.hiddenCategoryIds(type)) return 0
        val hiddenIds = state.hiddenIds(type).asIntIds()
        if (hiddenIds.isEmpty()) return catalogDao.countActiveStreamsByCategory(type.name, categoryId)
        // The hidden-ID rows are fetched and only those in this category are counted. For example,
        // a raw count of 30 with 2 hidden rows in the category gives 28.
        val hiddenInCategory = catalogDao.getActiveStreamsByIdsChunked(type.name, hiddenIds)
            .count { it.categoryId == categoryId }
        val rawCount = catalogDao.countActiveStreamsByCategory(type.name, categoryId)
        return (rawCount - hiddenInCategory).coerceAtLeast(0)
    }

    suspend fun visibleCategoryCounts(
        catalogDao: IptvDao,
        type: ContentType,
        categoryIds: Collection<Int>,
        state: ContentVisibilityState
    ): Map<Int, Int> {
        if (categoryIds.isEmpty()) return emptyMap()
        val hiddenCategories = state.hiddenCategoryIds(type)
        val hiddenIds = state.hiddenIds(type).asIntIds()
        // Hidden IDs are fetched once and grouped by category instead of once per category. The
        // fetch is skipped when no IDs are hidden or when every requested category is already
        // hidden.
        val hiddenByCategory = if (hiddenIds.isEmpty() || categoryIds.all { it in hiddenCategories }) {
            emptyMap()
        } else {
            catalogDao.getActiveStreamsByIdsChunked(type.name, hiddenIds)
                .groupingBy { it.categoryId }
                .eachCount()
        }

        // Keeps the caller's order of first appearance; a repeated category ID is counted only
        // once.
        val result = LinkedHashMap<Int, Int>(categoryIds.size)
        categoryIds.forEach { categoryId ->
            if (result.containsKey(categoryId)) return@forEach
            result[categoryId] = if (categoryId in hiddenCategories) {
                0
            } else {
                // Each visible category still costs one count query; hidden categories cost none.
                val rawCount = catalogDao.countActiveStreamsByCategory(type.name, categoryId)
                (rawCount - (hiddenByCategory[categoryId] ?: 0)).coerceAtLeast(0)
            }
        }
        return result
    }

    /** Nombre visible d'items d'UNE plateforme spécifique, après application
     * des catégories et IDs masqués. Calcul combiné en un seul appel DAO. */
    suspend fun visiblePlatformCount(
        catalogDao: IptvDao,
        type: ContentType,
        platformKey: String,
        state: ContentVisibilityState
    ): Int {
        val hiddenCategories = state.hiddenCategoryIds(type)
        val hiddenIds = state.hiddenIds(type).asIntIds()
        // Int.MIN_VALUE sert de valeur factice pour ne jamais passer de liste vide ;
        // les tailles réelles indiquent au DAO si l'exclusion s'applique.
        return catalogDao.countVisiblePlatformStreams(
            type.name,
            platformKey,
            hiddenCategories.ifEmpty { setOf(Int.MIN_VALUE) }.toList(),
            hiddenCategories.size,
            hiddenIds.ifEmpty { listOf(Int.MIN_VALUE) },
            hiddenIds.size
        ).coerceAtLeast(0)
    }

    /** Indique si quelque chose est masqué pour ce type de contenu. */
    fun hasHiddenItems(state: ContentVisibilityState, type: ContentType): Boolean {
        return state.hiddenIds(type).isNotEmpty() || state.hiddenCategoryIds(type).isNotEmpty()
    }

    private fun hiddenCategoryIds(
        prefs: SharedPreferences,
        profileId: String?,
        activePlaylistId: String?,
        type: ContentType
    ): Set<Int> {
        // A null or blank profile falls back to "default". The stored category keys are then
        // passed through appRootHiddenXtreamCategoryIds to get the ID set.
        val cleanProfile = profileId?.trim()?.takeIf { it.isNotBlank() } ?: "default"
        return appRootHiddenXtreamCategoryIds(
            appRootHiddenCategoryKeysFromPrefs(prefs, cleanProfile, activePlaylistId, type)
        )
    }

    private fun String.toContentTypeOrNull(): ContentType? {
        return runCatching { ContentType.valueOf(this) }.getOrNull()
    }

    private fun HomeEntryKind.toContentType(): ContentType = when (this) {
        HomeEntryKind.VOD -> ContentType.VOD
        HomeEntryKind.SERIES -> ContentType.SERIES
        HomeEntryKind.RADIO -> ContentType.RADIO
        HomeEntryKind.LIVE -> ContentType.LIVE
    }

    /** Convertit un ensemble d'IDs stockés sous forme String en liste d'Int
     * distincts pour les requêtes Room ; les valeurs non numériques sont ignorées. */
    private fun Set<String>.asIntIds(): List<Int> =
        mapNotNull { it.toIntOrNull() }.distinct()

    private const val STREAM_ID_CHUNK_SIZE = 500

    private suspend fun IptvDao.getActiveStreamsByIdsChunked(
        type: String,
        ids: List<Int>
    ): List<StreamEntity> {
        if (ids.isEmpty()) return emptyList()
        // IDs are queried in chunks of 500 and the results concatenated, which bounds each query's
        // parameter list. For example, 1 200 IDs make three queries of 500, 500 and 200.
        return ids.chunked(STREAM_ID_CHUNK_SIZE).flatMap { chunk ->
            getStreamsByIds(type, chunk)
        }
    }
}
