/*
 * Decides which Xtream categories a screen shows and which one starts selected.
 * appRootFilterXtreamDisplayCategories trims a list by asking resolver callbacks whether certain
 * special categories have streams. appRootDefaultVisibleCategoryId picks an id by a fixed
 * priority, and appRootSelectXtreamCacheCategory turns a target id into a list index plus a second
 * index. None of them keeps state of its own.
 */
package com.callalor.tv.erictvinstaller.iptv

fun appRootDefaultVisibleCategoryId(
    type: ContentType,
    cats: List<XtreamCategory>,
    preferredCategoryId: Int? = null,
    currentCategory: XtreamCategory? = null,
    startCategoryId: Int? = null
): Int? {
    // An empty list yields null before any preference is checked.
    if (cats.isEmpty()) return null

    // Preferences are tried in the order preferred, start, then current. Each wins only if its id
    // is present in cats, so a stale id falls through to the next.
    preferredCategoryId?.let { preferredId ->
        if (cats.any { it.id == preferredId }) return preferredId
    }

    startCategoryId?.let { startId ->
        if (cats.any { it.id == startId }) return startId
    }

    // The current category counts only when its type matches type, so a selection carried over
    // from another content type is ignored.
    currentCategory
        ?.takeIf { it.type == type }
        ?.let { current ->
            if (cats.any { it.id == current.id }) return current.id
        }

    return when (type) {
        // Positive ids come before non-positive ones. For example, ids [-10, -11, 7, 9] give 7,
        // and a list of only negative ids gives its first entry.
        ContentType.LIVE -> cats.firstOrNull { it.id > 0 }?.id
            ?: cats.firstOrNull()?.id
        // Radio prefers id -23 when it is listed, then the first positive id, then the first
        // entry.
        ContentType.RADIO -> cats.firstOrNull { it.id == -23 }?.id
            ?: cats.firstOrNull { it.id > 0 }?.id
            ?: cats.firstOrNull()?.id
        else -> cats.firstOrNull()?.id
    }
}

/**
 * Each resolver runs at most once per call, and only when the category it decides on is listed.
 */
suspend fun appRootFilterXtreamDisplayCategories(
    type: ContentType,
    finalCats: List<XtreamCategory>,
    seriesRecentUpdatesCategoryId: Int,
    resolveNewStreams: suspend (ContentType) -> List<XtreamStream>,
    resolveRecentSeriesUpdates: suspend () -> List<XtreamStream>,
    resolveEfReco: (suspend (ContentType) -> List<XtreamStream>)? = null
): List<XtreamCategory> {
    val efRecoCategoryId = CallaLorRecommendations.categoryIdFor(type)
    // Short-circuit && means resolveEfReco is called only after the cheaper presence checks pass.
    val efRecoActive = efRecoCategoryId != null &&
        resolveEfReco != null &&
        finalCats.any { it.id == efRecoCategoryId } &&
        resolveEfReco(type).isNotEmpty()

    // The recommendation category is removed only when it is listed and a resolver exists but
    // returned nothing. Otherwise finalCats passes through unchanged.
    val gatedByEfReco = if (efRecoCategoryId != null &&
        resolveEfReco != null &&
        finalCats.any { it.id == efRecoCategoryId } &&
        !efRecoActive
    ) {
        finalCats.filter { it.id != efRecoCategoryId }
    } else {
        finalCats
    }

    when (type) {
        ContentType.SERIES -> {
            val hasNew = gatedByEfReco.any { it.id == -401 }
            val hasUpdates = gatedByEfReco.any { it.id == seriesRecentUpdatesCategoryId }
            if (!hasNew && !hasUpdates) return gatedByEfReco

            // An unlisted category defaults to true, so the filter below removes nothing on its
            // account.
            val showNew = if (hasNew) resolveNewStreams(type).isNotEmpty() else true
            val showUpdates = if (hasUpdates) resolveRecentSeriesUpdates().isNotEmpty() else true

            return gatedByEfReco.filterNot { category ->
                (category.id == -401 && !showNew) ||
                    (category.id == seriesRecentUpdatesCategoryId && !showUpdates)
            }
        }

        ContentType.LIVE, ContentType.VOD -> {
            // Ids -12 and -301 share one resolveNewStreams call, so both stay or both are removed.
            val hasNew = gatedByEfReco.any { it.id == -12 || it.id == -301 }
            if (!hasNew) return gatedByEfReco

            val showNew = resolveNewStreams(type).isNotEmpty()
            return if (showNew) {
                gatedByEfReco
            } else {
                gatedByEfReco.filterNot { it.id == -12 || it.id == -301 }
            }
        }

        else -> return gatedByEfReco
    }
}

/**
 * Returns the index to select in displayCats, paired with a second index chosen by the rule below.
 */
fun appRootSelectXtreamCacheCategory(
    type: ContentType,
    displayCats: List<XtreamCategory>,
    targetCategoryId: Int?,
    previousSelectedCategoryId: Int?,
    preferredCategoryId: Int?,
    mediaAllSelectionIndex: Int
): AppRootXtreamCacheSelection {
    // Gives 0 when targetCategoryId is null or absent from displayCats.
    val targetIndex = displayCats
        .indexOfFirst { cat -> targetCategoryId != null && cat.id == targetCategoryId }
        .takeIf { it >= 0 }
        ?: 0

    // VOD and series fall back to the "all" entry unless the preferred category is kept selected.
    val mediaScopeMode = if (
        (type == ContentType.VOD || type == ContentType.SERIES) &&
        preferredCategoryId != null &&
        preferredCategoryId == previousSelectedCategoryId &&
        targetCategoryId == preferredCategoryId ||
        type != ContentType.VOD && type != ContentType.SERIES
    ) {
        // && binds tighter than ||, so every type other than VOD and SERIES takes targetIndex. For
        // example, VOD with target, preferred and previous all 5 takes targetIndex, while a
        // previous of 3 takes mediaAllSelectionIndex.
        targetIndex
    } else {
        mediaAllSelectionIndex
    }

    return AppRootXtreamCacheSelection(targetIndex, mediaScopeMode)
}
