package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val NEW_STREAMS_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L
private const val SPECIAL_STREAMS_LIMIT = 500
/** "Mises à jour" of the series list (see SeriesCategoryCounts). */
private const val SERIES_RECENT_UPDATES_CATEGORY_ID = -408
/** "Favoris directs" of the radio list, shown when the profile also has radio groups. */
private const val RADIO_SIMPLE_FAVORITES_CATEGORY_ID = -24

/**
 * Navigateur du catalogue Xtream : catégories et listes de flux de la catégorie choisie (dépôt ou
 * cache seul), et résolution locale des catégories spéciales (ids négatifs).
 */
internal class AppRootXtreamBrowserLoaderActions(
    private val prefs: SharedPreferences,
    private val xtreamRepo: XtreamRepository,
    private val activeUserProfileIdState: MutableState<String>,
    private val activePlaylistIdState: MutableState<String>,
    private val catalogUi: AppRootCatalogUiStateBundle,
    private val ensureAdultCategoriesProtected: (ContentType, List<XtreamCategory>) -> List<XtreamCategory>,
    private val applyCategoryOrder: (ContentType, List<XtreamCategory>) -> List<XtreamCategory>,
    private val filterVisibleXtreamStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream>,
    private val applyStreamOrder: (ContentType, Int, List<XtreamStream>) -> List<XtreamStream>,
    private val openPosterWindow: suspend (ContentType, XtreamCategory, MediaPosterSortMode) -> Unit,
    private val isCategoryLocked: (ContentType, XtreamCategory) -> Boolean,
) {
    private val dao get() = xtreamRepo.room.dao
    /** The type of the last catalogue load or cache show asked; a load of another type asked before it keeps its list to itself. */
    private var requestedType: ContentType? = null

    /** Loads [type] like [loadXtream]; false (and the error shown) when nothing could be listed. */
    suspend fun loadSafely(type: ContentType, origin: String): Boolean = try {
        loadXtream(type)
        catalogUi.xtreamErrorState.value == null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        catalogUi.xtreamErrorState.value = e.message?.trim()?.ifBlank { null } ?: "Chargement impossible ($origin)."
        false
    }

    /**
     * Fetches the categories of [type] through the repository (the portal, then its database),
     * shows them and opens the selected one, or the first when it is not listed.
     */
    suspend fun loadXtream(type: ContentType) {
        catalogUi.loadingState.value = true
        requestedType = type
        try {
            val previousId = catalogUi.categoriesState.value.getOrNull(catalogUi.selectedCatIndexState.value)?.id
            val (err, loaded) = withContext(Dispatchers.IO) { xtreamRepo.loadCategories(type) }
            // A load asked later (another section entered meanwhile) shows its own list instead.
            if (requestedType != type) return
            val cats = showCategories(type, loaded)
            if (cats.isEmpty()) {
                catalogUi.xtreamErrorState.value = err ?: "Aucune catégorie trouvée."
                return
            }
            catalogUi.xtreamErrorState.value = null
            val index = selectIndex(type, cats, previousId)
            // Only a category the parental lock lets through opens by itself; a locked one waits for its PIN.
            if (!isCategoryLocked(type, cats[index])) loadStreamsFor(type, index)
        } finally {
            catalogUi.loadingState.value = false
        }
    }

    /** Opens category [catIndex] of the shown list: its streams, or the poster window for films and series. */
    suspend fun loadStreamsFor(type: ContentType, catIndex: Int, mediaSortMode: MediaPosterSortMode = MediaPosterSortMode.ORIGIN) {
        catalogUi.selectedCatIndexState.value = catIndex
        val asked = requestedType
        val result = appRootLoadStreamsForCategory(
            type, catIndex, mediaSortMode, catalogUi.categoriesState.value, xtreamRepo,
            ::resolveLiveSpecialStreams, ::resolveRadioSpecialStreams, ::resolveMediaCustomStreams,
            filterVisibleXtreamStreams, applyStreamOrder,
        )
        // Overtaken by a later catalogue load of another type (another section entered meanwhile): its list stays.
        if (requestedType != asked && requestedType != type) return
        applyResult(type, result)
    }

    /**
     * Shows [type] from the database alone (no portal call), selecting [categoryId] when listed;
     * answers the category shown, or null when nothing is cached.
     */
    suspend fun showFromCache(type: ContentType, categoryId: Int?): XtreamCategory? {
        requestedType = type
        val cats = showCategories(type, readCachedCategoriesOnly(type))
        if (cats.isEmpty()) return null
        val index = selectIndex(type, cats, categoryId)
        val target = cats[index]
        if (isCategoryLocked(type, target)) return target
        if ((type == ContentType.VOD || type == ContentType.SERIES) && target.id >= 0) {
            openPosterWindow(type, target, MediaPosterSortMode.ORIGIN)
            return target
        }
        val streams = appRootResolveXtreamCacheStreams(
            type, target, ::readCachedStreamsOnly,
            ::resolveLiveSpecialStreams, ::resolveRadioSpecialStreams, ::resolveMediaCustomStreams,
            filterVisibleXtreamStreams, applyStreamOrder,
        )
        applyResult(type, AppRootLoadStreamsForResult.Streams(target, streams, updatePosterState = target.id < 0 && type != ContentType.LIVE && type != ContentType.RADIO))
        return target
    }

    suspend fun readCachedCategoriesOnly(type: ContentType): List<XtreamCategory> =
        withContext(Dispatchers.IO) { dao.getCategories(type.name).map { XtreamCategory(it.id, it.name, type) } }

    /** Active streams of one category as stored, without any portal call. */
    suspend fun readCachedStreamsOnly(type: ContentType, categoryId: Int): List<XtreamStream> =
        withContext(Dispatchers.IO) { dao.getStreamsByCategoryAll(type.name, categoryId).map { appRootStreamEntityToXtream(type, it) } }

    /**
     * Live special categories: "Favoris" (-10: direct favourites, then the groups' channels), "Favoris
     * directs", a favourite or FHD group (-1000 - its index), "Dernières chaînes" (-11), "Nouveautés"
     * (-12), "Toutes les chaînes" (-13).
     */
    suspend fun resolveLiveSpecialStreams(category: XtreamCategory): List<XtreamStream> = when {
        category.id == -10 -> byIds(ContentType.LIVE, liveFavoriteIds() + TvFavoriteGroupsStore.getMemberships(prefs, activeUserProfileIdState.value).values.flatten())
        category.id == LIVE_SIMPLE_FAVORITES_CATEGORY_ID -> byIds(ContentType.LIVE, liveFavoriteIds())
        category.id <= -1000 -> TvFavoriteGroupsStore.getGroupNames(prefs, activeUserProfileIdState.value).getOrNull(-1000 - category.id)
            ?.let { byIds(ContentType.LIVE, TvFavoriteGroupsStore.getIdsForGroup(prefs, activeUserProfileIdState.value, it)) }.orEmpty()
        category.id == -11 -> recentlyPlayed(ContentType.LIVE)
        category.id == -12 -> resolveNewStreams(ContentType.LIVE)
        category.id == -13 -> allActive(ContentType.LIVE)
        else -> emptyList()
    }

    private fun liveFavoriteIds() = TvRadioFavoritesStore.getIds(prefs, activeUserProfileIdState.value, ContentType.LIVE)

    /**
     * Radio special categories: "Favoris" (-20: direct favourites, then the groups' stations),
     * "Favoris directs" (-24), a favourite group (-2000 - index), "Dernières chaînes" (-21),
     * "Toutes les radios" (-23).
     */
    suspend fun resolveRadioSpecialStreams(category: XtreamCategory): List<XtreamStream> = when (category.id) {
        -20 -> radioByIds(TvRadioFavoritesStore.getIds(prefs, activeUserProfileIdState.value, ContentType.RADIO) +
            RadioUiStore.getGroupNames(prefs, activeUserProfileIdState.value).flatMap { RadioUiStore.getIdsForGroup(prefs, activeUserProfileIdState.value, it) })
        RADIO_SIMPLE_FAVORITES_CATEGORY_ID -> radioByIds(TvRadioFavoritesStore.getIds(prefs, activeUserProfileIdState.value, ContentType.RADIO))
        -21 -> recentlyPlayed(ContentType.RADIO)
        -23 -> allActive(ContentType.RADIO)
        in -2999..-2000 -> radioByIds(RadioUiStore.getIdsForGroup(prefs, activeUserProfileIdState.value, category.name))
        else -> emptyList()
    }

    /** The active radio streams of [ids], in that order, each once, visible ones only. */
    private suspend fun radioByIds(ids: List<Int>): List<XtreamStream> {
        val unique = ids.distinct()
        if (unique.isEmpty()) return emptyList()
        val byId = withContext(Dispatchers.IO) { dao.getStreamsByIds(ContentType.RADIO.name, unique) }.associateBy { it.id }
        return filterVisibleXtreamStreams(ContentType.RADIO, unique.mapNotNull { byId[it] }.map { appRootStreamEntityToXtream(ContentType.RADIO, it) })
    }

    /** Film and series selections: "New 7 jours" (-301 / -401) and the recent series updates. */
    suspend fun resolveMediaCustomStreams(type: ContentType, category: XtreamCategory): List<XtreamStream> = when {
        category.id == -301 || category.id == -401 -> resolveNewStreams(type)
        type == ContentType.SERIES && category.id == SERIES_RECENT_UPDATES_CATEGORY_ID -> resolveRecentSeriesUpdates()
        else -> emptyList()
    }

    /** Streams added in the last seven days, newest first, visible ones only. */
    suspend fun resolveNewStreams(type: ContentType): List<XtreamStream> {
        val since = System.currentTimeMillis() - NEW_STREAMS_WINDOW_MS
        val rows = withContext(Dispatchers.IO) { dao.getStreamsAddedSince(type.name, since, SPECIAL_STREAMS_LIMIT) }
        return filterVisibleXtreamStreams(type, rows.map { appRootStreamEntityToXtream(type, it) })
    }

    /** Series whose episodes changed in the last seven days, most recent first. */
    suspend fun resolveRecentSeriesUpdates(): List<XtreamStream> {
        val since = System.currentTimeMillis() - NEW_STREAMS_WINDOW_MS
        val rows = withContext(Dispatchers.IO) { dao.getStreamsModifiedSince(ContentType.SERIES.name, since, SPECIAL_STREAMS_LIMIT) }
        return filterVisibleXtreamStreams(ContentType.SERIES, rows.map { appRootStreamEntityToXtream(ContentType.SERIES, it) })
    }

    /** "Nos recommandations" come with the recommendations rail; none are listed without it. */
    suspend fun resolveEfReco(type: ContentType): List<XtreamStream> = emptyList()

    private suspend fun recentlyPlayed(type: ContentType): List<XtreamStream> =
        byIds(type, RecentlyPlayedStore.getIds(prefs, activeUserProfileIdState.value, type, activePlaylistIdState.value))

    private suspend fun byIds(type: ContentType, allIds: List<Int>): List<XtreamStream> {
        val ids = allIds.distinct()
        if (ids.isEmpty()) return emptyList()
        val byId = withContext(Dispatchers.IO) { dao.getStreamsByIds(type.name, ids) }.associateBy { it.id }
        // The store keeps the most recent first; the database answers in its own order.
        return filterVisibleXtreamStreams(type, ids.mapNotNull { byId[it] }.map { appRootStreamEntityToXtream(type, it) })
    }

    private suspend fun allActive(type: ContentType): List<XtreamStream> {
        val cats = catalogUi.categoriesState.value.filter { it.type == type && it.id >= 0 }
        return cats.flatMap { readCachedStreamsOnly(type, it.id) }.let { filterVisibleXtreamStreams(type, it) }
    }

    /** Protects, orders and shows [loaded] as the category list; answers what is shown. */
    private fun showCategories(type: ContentType, loaded: List<XtreamCategory>): List<XtreamCategory> {
        val radioSpecial = if (type != ContentType.RADIO || loaded.isEmpty()) emptyList() else appRootBuildRadioSpecialCategories(
            prefs, activeUserProfileIdState.value, activePlaylistIdState.value, catalogUi.radioFavoriteGroupsExpandedState.value, RADIO_SIMPLE_FAVORITES_CATEGORY_ID)
        val cats = applyCategoryOrder(type, ensureAdultCategoriesProtected(type, radioSpecial + loaded))
        if (type != ContentType.LIVE) {
            if (cats.isNotEmpty()) catalogUi.categoriesState.value = cats
            return cats
        }
        catalogUi.liveBaseCategoriesState.value = cats
        val shown = if (cats.isEmpty()) cats else appRootLiveCategoriesWithSpecials(prefs, activeUserProfileIdState.value, activePlaylistIdState.value, catalogUi, cats)
        if (shown.isNotEmpty()) catalogUi.categoriesState.value = shown
        return shown
    }

    private fun selectIndex(type: ContentType, cats: List<XtreamCategory>, preferredId: Int?): Int {
        val index = cats.indexOfFirst { it.type == type && it.id == preferredId && !isCategoryLocked(type, it) }.takeIf { it >= 0 }
            ?: cats.indexOfFirst { it.id > 0 && !isCategoryLocked(type, it) }.takeIf { it >= 0 }
            ?: 0
        catalogUi.selectedCatIndexState.value = index
        return index
    }

    private suspend fun applyResult(type: ContentType, result: AppRootLoadStreamsForResult) {
        when (result) {
            is AppRootLoadStreamsForResult.Streams -> {
                catalogUi.xtreamStreamsByCat[result.category.id] = result.streams
                catalogUi.streamsState.value = result.streams
                catalogUi.xtreamErrorState.value = result.error
                if (result.updatePosterState) {
                    catalogUi.posterLoadedTypeState.value = type
                    catalogUi.posterLoadedCategoryIdState.value = result.category.id
                    catalogUi.posterVisibleCountState.value = result.streams.size
                    catalogUi.posterHasMoreState.value = false
                }
            }
            is AppRootLoadStreamsForResult.PosterWindow -> openPosterWindow(type, result.category, result.mediaSortMode)
            AppRootLoadStreamsForResult.NoOp -> Unit
        }
    }
}
