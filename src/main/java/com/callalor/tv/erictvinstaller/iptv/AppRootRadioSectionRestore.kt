/*
 * Restores the radio section on entry, either from radio categories that are already loaded or by
 * a fresh load. On the cached path it may first jump to the profile's start-destination category,
 * then redraws from cache. On the fresh path it seeds pending category and stream ids from the
 * saved last state and loads, clearing the loading flag in finally.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

internal suspend fun appRootRadioSectionRestore(categories: List<XtreamCategory>, subscriptionChangeInFlight: Boolean, syncOverlay: Pair<String, Float>?, loading: Boolean, buildApiOrNull: () -> XtreamApi?, setLoading: (Boolean) -> Unit, context: Context, activeUserProfileId: String, setRadioFavoriteGroupsExpanded: (Boolean) -> Unit, playbackState: AppRootPlaybackUiState, loadXtream: suspend (ContentType) -> Unit, radioFavoriteGroupsExpanded: Boolean, selectedCatIndex: Int, setSelectedCatIndex: (Int) -> Unit, setStreams: (List<XtreamStream>) -> Unit, setPendingRestoreRadioCategoryId: (String?) -> Unit, setPendingRestoreRadioStreamId: (Int?) -> Unit, prefs: SharedPreferences, isCategoryLockedForUi: (ContentType, XtreamCategory) -> Boolean, showXtreamFromCache: suspend (ContentType, Int?) -> XtreamCategory?) {
    // Cached radio counts as present when the first category has type RADIO.
    val canRestoreFromCache: Boolean = (categories.isNotEmpty() && (categories.firstOrNull()?.type == ContentType.RADIO))
    // The outer branch takes every case except a fresh load: something busy, cached categories, or
    // no API.
    if (subscriptionChangeInFlight || syncOverlay != null || loading || canRestoreFromCache || buildApiOrNull() == null) {
        // Only the cached path continues past here; a busy state, or no cache and no API, ends the
        // call.
        if (subscriptionChangeInFlight || syncOverlay != null || loading || !canRestoreFromCache) {
            return
        }
        val destination: TvStartDestination? = try {
            SectionStartDestinationStore.destinationFor(SectionStartDestinationStore.load(prefs, activeUserProfileId), ContentType.RADIO)
        }
        catch (_: Throwable) {
            null
        }
        // Without a usable start destination the call returns before redrawing from cache.
        if (destination == null || destination.mode.isBlank()) {
            return
        }
        // A "group" start destination only selects the arrival category once favorite groups are expanded.
        if (destination.mode != "group" || radioFavoriteGroupsExpanded) {
            // The resolved id is dropped if its category is missing or locked for the UI, and the
            // index must belong to a RADIO category.
            val liveArrivalCategoryIndex: Int? = try {
                SectionStartDestinationStore.resolveLiveRadioArrivalCategoryId(
                    prefs = prefs,
                    profileId = activeUserProfileId,
                    contentType = ContentType.RADIO,
                    categories = categories
                )?.takeIf { resolvedCatId ->
                    val category = categories.firstOrNull { it.id == resolvedCatId }
                    category != null && !isCategoryLockedForUi(ContentType.RADIO, category)
                }?.let { resolvedCatId ->
                    categories.indexOfFirst { it.type == ContentType.RADIO && it.id == resolvedCatId }
                }?.takeIf { index ->
                    index >= 0
                }
            }
            catch (_: Throwable) {
                null
            }
            // Focus and streams are reset only on a real category change.
            if (liveArrivalCategoryIndex != null && liveArrivalCategoryIndex != selectedCatIndex) {
                setSelectedCatIndex(liveArrivalCategoryIndex)
                playbackState.radioFocusIndex = 0
                setStreams(emptyList())
            }
        }
        // Redraws from cache with no forced category, and any errors are ignored.
        try {
            showXtreamFromCache(ContentType.RADIO, null)
            return
        }
        catch (_: Throwable) {
            return
        }
    }
    setLoading(true)
    val restoreRequest: RadioRestoreRequest = buildRadioRestoreRequest(state = TvLastStateStore.load(context, activeUserProfileId))
    if (restoreRequest.expandFavorites) {
        setRadioFavoriteGroupsExpanded(true)
    }
    restoreRequest.categoryId?.let { restoreCatId ->
        setPendingRestoreRadioCategoryId(restoreCatId)
    }
    (restoreRequest.streamId ?: playbackState.lastRadioStreamId)?.let { restoreStreamId ->
        setPendingRestoreRadioStreamId(restoreStreamId)
    }
    // finally clears the loading flag even if loadXtream throws.
    try {
        loadXtream(ContentType.RADIO)
    } finally {
        setLoading(false)
    }
}
