/*
 * Refreshes one VOD sidebar group and reloads its posters while a progress overlay is shown. A
 * group whose selection index maps to a platform key goes whole to the platform refresh callback.
 * Any other group has its real category refreshed through the repository, and the category is then
 * looked up again from cache. Posters are then reloaded either through loadStreamsFor or as a
 * poster window.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

suspend fun loadVodCategoryFromGroup(
    targetGroup: SidebarDisplayGroup,
    vodInfoCache: VodInfoCache,
    xtreamRepo: XtreamRepository,
    uiState: AppRootUiState,
    posterVisibleCount: Int,
    refreshWholePlatformGroupCallback: suspend (ContentType, String) -> Unit,
    syncOverlay: MutableState<Pair<String, Float>?>,
    showXtreamFromCacheCallback: suspend (ContentType, Int) -> XtreamCategory?,
    categories: List<XtreamCategory>,
    loadStreamsFor: suspend (ContentType, Int, MediaPosterSortMode) -> Unit,
    vodSortMode: MediaPosterSortMode,
    loadPosterWindowCallback: suspend (ContentType, Int, Int, Boolean, MediaPosterSortMode) -> Unit,
) {
    val platformKey = platformKeyFromSelectionIndex(targetGroup.selectionIndex)
    if (platformKey != null) {
        refreshWholePlatformGroup(
            refreshWholePlatformGroupCallback = refreshWholePlatformGroupCallback,
            type = ContentType.VOD,
            groupLabel = targetGroup.label,
        )
        return
    }
    // A group without a real category id stops here, before the overlay is set or the cache
    // cleared.
    val xRealCat = targetGroup.realCategoryId ?: return
    syncOverlay.value = "Mise à jour Films" to 0.10f
    vodInfoCache.clear()
    val refreshMsg = xtreamRepo.refreshCategory(ContentType.VOD, xRealCat)
    refreshMsg?.let { uiState.setToast(it) }
    // Batch size is at least 50, so a visible count of 12 fetches 50 and a visible count of 80
    // fetches 80.
    val vodFetchBatch = posterVisibleCount.coerceAtLeast(50)
    val xc = showXtreamFromCache(showXtreamFromCacheCallback, ContentType.VOD, xRealCat)
    if (xc != null) {
        // A negative id is loaded by its position in the full category list. If no VOD category
        // there has that id, nothing is loaded.
        if (xc.id < 0) {
            val flatIdMag = categories.indexOfFirst { it.type == ContentType.VOD && it.id == xc.id }
            if (flatIdMag >= 0) loadStreamsFor(ContentType.VOD, flatIdMag, vodSortMode)
        } else {
            loadPosterWindow(
                loadPosterWindowCallback = loadPosterWindowCallback,
                type = ContentType.VOD,
                categoryId = xc.id,
                batchSize = vodFetchBatch,
                resetList = false,
                sortMode = vodSortMode,
            )
        }
    }
    // Also reached when the cache lookup returns null, so the overlay clears whether or not
    // posters were loaded.
    syncOverlay.value = null
}
