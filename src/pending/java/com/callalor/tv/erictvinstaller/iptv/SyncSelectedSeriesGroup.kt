/*
 * Refreshes the selected series sidebar group and reloads its posters. A group whose selection
 * index maps to a platform goes whole to refreshWholePlatformGroup. Any other group refreshes its
 * real category through the repository behind a progress overlay. The cached category then picks a
 * stream load by list index for a negative id, or a poster window by id.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

internal suspend fun syncSelectedSeriesGroup(
    targetGroup: SidebarDisplayGroup,
    vodInfoCache: VodInfoCache,
    xtreamRepo: XtreamRepository,
    uiState: AppRootUiState,
    posterVisibleCount: Int,
    refreshWholePlatformGroupCallback: suspend (ContentType, String) -> Unit,
    syncOverlay: MutableState<Pair<String, Float>?>,
    showXtreamFromCacheCallback: suspend (ContentType, Int) -> XtreamCategory?,
    categories: List<XtreamCategory>,
    loadStreamsForCallback: suspend (ContentType, Int, MediaPosterSortMode) -> Unit,
    seriesSortMode: MediaPosterSortMode,
    loadPosterWindowCallback: suspend (ContentType, Int, Int, Boolean, MediaPosterSortMode) -> Unit
) {
    val platform = platformKeyFromSelectionIndex(targetGroup.selectionIndex)
    if (platform != null) {
        refreshWholePlatformGroup(
            refreshWholePlatformGroupCallback,
            ContentType.SERIES,
            targetGroup.label
        )
        return
    }

    // A group with neither a platform key nor a real category id is left as it is.
    val categoryId = targetGroup.realCategoryId ?: return
    syncOverlay.value = "Mise à jour Séries..." to 0.15f
    try {
        vodInfoCache.clear()

        val failure = xtreamRepo.refreshCategory(ContentType.SERIES, categoryId)
        // A non-null result is a failure message; it is shown as a toast, and loading from cache
        // still goes on.
        if (failure != null) uiState.setToast(failure)

        // At least 50 posters are asked for: 30 visible gives 50, while 80 gives 80.
        val cap = posterVisibleCount.coerceAtLeast(50)
        val cat = showXtreamFromCache(showXtreamFromCacheCallback, ContentType.SERIES, categoryId)
        if (cat != null) {
            if (cat.id < 0) {
                val idx = categories.indexOfFirst {
                    it.type == ContentType.SERIES && it.id == cat.id
                }
                // No matching series category means nothing is loaded.
                if (idx >= 0) loadStreamsForCallback(ContentType.SERIES, idx, seriesSortMode)
            } else {
                loadPosterWindow(
                    loadPosterWindowCallback,
                    ContentType.SERIES,
                    cat.id,
                    cap,
                    false,
                    seriesSortMode
                )
            }
        }
    } finally {
        // Runs in finally, so the overlay is cleared even when a refresh or load throws.
        syncOverlay.value = null
    }
}
