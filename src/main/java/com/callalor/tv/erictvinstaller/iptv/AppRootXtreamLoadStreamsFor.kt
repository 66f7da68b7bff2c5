/*
 * Turns a chosen Xtream category into content the UI can show. Depending on the content type, it
 * resolves special streams through callbacks, returns a poster-window marker for VOD and series,
 * or loads streams from XtreamRepository. A negative category id marks a special category, and
 * such a category never reaches the repository. The caller passes in all filtering, ordering and
 * special-stream logic as lambdas, so these functions keep no state of their own.
 * appRootHasImmediateXtreamCache and appRootResolveXtreamCacheStreams repeat the same branching
 * for the cache-only path.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chargement streams Xtream + garde-fou catégorie adulte.
 */
internal suspend fun appRootEnsureXtreamCategoriesAvailable(
    type: ContentType,
    xtreamRepo: XtreamRepository,
    ensureAdultCategoriesProtected: (ContentType, List<XtreamCategory>) -> List<XtreamCategory>,
): AppRootLoadCategoriesCheckResult {
    // The repository error is not used when the list is non-empty. It only shows up if the
    // protected list turns out empty.
    val (err, list) = xtreamRepo.loadCategories(type)
    val protected = ensureAdultCategoriesProtected(type, list)
    // Emptiness is checked after the adult-protection callback, so a provider list that is
    // entirely filtered out counts as having no categories. The fallback message is used only when
    // the repository gave no error.
    if (protected.isEmpty()) {
        return AppRootLoadCategoriesCheckResult(
            ok = false,
            error = err ?: "Aucune catégorie trouvée.",
        )
    }
    return AppRootLoadCategoriesCheckResult(ok = true)
}

/**
 * Charge la liste affichée pour une catégorie (poster window, spéciaux liés à la liste, ou API Xtream).
 */
internal suspend fun appRootLoadStreamsForCategory(
    type: ContentType,
    catIndex: Int,
    mediaSortMode: MediaPosterSortMode,
    categories: List<XtreamCategory>,
    xtreamRepo: XtreamRepository,
    resolveLiveSpecialStreams: suspend (XtreamCategory) -> List<XtreamStream>,
    resolveRadioSpecialStreams: suspend (XtreamCategory) -> List<XtreamStream>,
    resolveMediaCustomStreams: suspend (ContentType, XtreamCategory) -> List<XtreamStream>,
    filterVisibleXtreamStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream>,
    applyStreamOrder: (ContentType, Int, List<XtreamStream>) -> List<XtreamStream>,
): AppRootLoadStreamsForResult {
    // An out-of-range index, or a category whose type differs from the requested type, returns
    // NoOp instead of an error.
    val cat = categories.getOrNull(catIndex) ?: return AppRootLoadStreamsForResult.NoOp
    if (cat.type != type) return AppRootLoadStreamsForResult.NoOp
    return when {
        // Branch order matters here. The negative-id checks come before the plain VOD/SERIES
        // branch; otherwise special media categories would fall into the poster-window branch.
        type == ContentType.LIVE && cat.id < 0 -> {
            val list = applyStreamOrder(type, cat.id, resolveLiveSpecialStreams(cat))
            AppRootLoadStreamsForResult.Streams(cat, list)
        }
        type == ContentType.RADIO && cat.id < 0 -> {
            val list = applyStreamOrder(type, cat.id, resolveRadioSpecialStreams(cat))
            AppRootLoadStreamsForResult.Streams(cat, list)
        }
        (type == ContentType.VOD || type == ContentType.SERIES) && cat.id < 0 -> {
            val list = resolveMediaCustomStreams(type, cat)
            // Custom media lists skip applyStreamOrder, unlike live and radio specials. They are
            // the only Streams results here that set updatePosterState.
            AppRootLoadStreamsForResult.Streams(cat, list, updatePosterState = true)
        }
        type == ContentType.VOD || type == ContentType.SERIES -> {
            // No streams are fetched for regular media categories; the caller builds the poster
            // view from the category and the sort mode.
            AppRootLoadStreamsForResult.PosterWindow(cat, mediaSortMode)
        }
        else -> {
            // The repository load and the isActive filter run on Dispatchers.Default. The
            // visibility and ordering callbacks run afterwards on the caller's context.
            val (err, result) = withContext(Dispatchers.Default) {
                val (loadErr, res) = xtreamRepo.loadStreams(type, cat.id)
                loadErr to res.filter { it.isActive() }.map { it.stream }
            }
            val visible = filterVisibleXtreamStreams(type, result)
            val ordered = applyStreamOrder(type, cat.id, visible)
            val msg = when {
                // An error is reported only when nothing stays visible. For example, an error with
                // 3 visible streams shows the 3 streams and no message.
                err != null && visible.isEmpty() -> err
                else -> null
            }
            AppRootLoadStreamsForResult.Streams(cat, ordered, error = msg)
        }
    }
}

internal fun appRootHasImmediateXtreamCache(
    type: ContentType,
    cachedSelection: XtreamCategory?,
    hasCurrentStreams: Boolean,
): Boolean {
    if (cachedSelection == null) return false
    // Special categories count as instantly available because callbacks resolve them. Regular VOD
    // and SERIES categories also count, whatever hasCurrentStreams says, because they use the
    // poster window.
    if (cachedSelection.id < 0) return true
    return when (type) {
        ContentType.VOD, ContentType.SERIES -> true
        else -> hasCurrentStreams
    }
}

/**
 * Charge le contenu d’une [targetCat] (catégorie spéciale ou stream Xtream via [XtreamRepository.loadStreams]).
 */
internal suspend fun appRootLoadXtreamTargetCategory(
    type: ContentType,
    targetCat: XtreamCategory,
    xtreamRepo: XtreamRepository,
    resolveLiveSpecialStreams: suspend (XtreamCategory) -> List<XtreamStream>,
    resolveRadioSpecialStreams: suspend (XtreamCategory) -> List<XtreamStream>,
    resolveMediaCustomStreams: suspend (ContentType, XtreamCategory) -> List<XtreamStream>,
    filterVisibleXtreamStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream>,
    applyStreamOrder: (ContentType, Int, List<XtreamStream>) -> List<XtreamStream>,
): AppRootLoadStreamsForResult {
    // This follows the same branching as appRootLoadStreamsForCategory but takes a category object
    // directly, with no check of targetCat.type. The when below has no else, so it must cover
    // every ContentType value.
    if (targetCat.id < 0) {
        val list = when (type) {
            ContentType.LIVE -> applyStreamOrder(type, targetCat.id, resolveLiveSpecialStreams(targetCat))
            ContentType.RADIO -> applyStreamOrder(type, targetCat.id, resolveRadioSpecialStreams(targetCat))
            ContentType.VOD, ContentType.SERIES -> resolveMediaCustomStreams(type, targetCat)
        }
        return AppRootLoadStreamsForResult.Streams(
            category = targetCat,
            streams = list,
            updatePosterState = type == ContentType.VOD || type == ContentType.SERIES,
        )
    }
    if (type == ContentType.VOD || type == ContentType.SERIES) {
        // Unlike the index-based loader, the sort mode here is always ORIGIN, not one supplied by
        // the caller.
        return AppRootLoadStreamsForResult.PosterWindow(
            category = targetCat,
            mediaSortMode = MediaPosterSortMode.ORIGIN,
        )
    }
    val (targetErr, result) = withContext(Dispatchers.Default) {
        val (err, res) = xtreamRepo.loadStreams(type, targetCat.id)
        err to res.filter { it.isActive() }.map { it.stream }
    }
    val visible = filterVisibleXtreamStreams(type, result)
    val ordered = applyStreamOrder(type, targetCat.id, visible)
    // The same rule applies: the error is kept only when the filtered list is empty.
    val msg = if (targetErr != null && visible.isEmpty()) targetErr else null
    return AppRootLoadStreamsForResult.Streams(targetCat, ordered, error = msg)
}

/**
 * Lecture cache seule pour la catégorie cible : spéciaux résolus, sinon streams lus via `readCachedStreamsOnly`.
 */
internal suspend fun appRootResolveXtreamCacheStreams(
    type: ContentType,
    targetCat: XtreamCategory,
    readCachedStreamsOnly: suspend (ContentType, Int) -> List<XtreamStream>,
    resolveLiveSpecialStreams: suspend (XtreamCategory) -> List<XtreamStream>,
    resolveRadioSpecialStreams: suspend (XtreamCategory) -> List<XtreamStream>,
    resolveMediaCustomStreams: suspend (ContentType, XtreamCategory) -> List<XtreamStream>,
    filterVisibleXtreamStreams: (ContentType, List<XtreamStream>) -> List<XtreamStream>,
    applyStreamOrder: (ContentType, Int, List<XtreamStream>) -> List<XtreamStream>,
): List<XtreamStream> {
    return when {
        type == ContentType.LIVE && targetCat.id < 0 ->
            applyStreamOrder(type, targetCat.id, resolveLiveSpecialStreams(targetCat))
        type == ContentType.RADIO && targetCat.id < 0 ->
            applyStreamOrder(type, targetCat.id, resolveRadioSpecialStreams(targetCat))
        (type == ContentType.VOD || type == ContentType.SERIES) && targetCat.id < 0 ->
            resolveMediaCustomStreams(type, targetCat)
        // Regular media categories produce an empty list here, since they are shown through the
        // poster window rather than a stream list.
        type == ContentType.VOD || type == ContentType.SERIES -> emptyList()
        else -> {
            // Only regular live and radio categories reach this point. They read the cache through
            // the callback, with no repository call and no error reporting.
            val cached = readCachedStreamsOnly(type, targetCat.id)
            val filtered = filterVisibleXtreamStreams(type, cached)
            applyStreamOrder(type, targetCat.id, filtered)
        }
    }
}
