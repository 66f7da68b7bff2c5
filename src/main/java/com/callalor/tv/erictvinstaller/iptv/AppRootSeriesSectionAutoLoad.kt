/*
 * Loads series from the Xtream API, but only when no subscription change, sync overlay or other
 * load is active and the shown categories are not already series.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun appRootSeriesSectionAutoLoad(
    categories: List<XtreamCategory>,
    subscriptionChangeInFlight: Boolean,
    uiState: AppRootUiState,
    buildApiOrNull: () -> XtreamApi?,
    loadXtream: suspend (ContentType) -> Unit,
    syncOverlay: MutableState<Pair<String, Float>?>,
    loading: MutableState<Boolean>,
) {
    // Series only need loading when the current categories are not already series categories.
    val needsSeries = !(categories.isNotEmpty() && categories.firstOrNull()?.type == ContentType.SERIES)
    if (subscriptionChangeInFlight) return
    if (syncOverlay.value != null) return
    if (loading.value) return
    if (uiState.sourceMode != SourceMode.XTREAM_API) return
    // An empty category list also counts as needing series, so it still triggers a load.
    if (!needsSeries) return
    if (buildApiOrNull() == null) return
    // This flag makes repeat calls return early at the loading check, and finally clears it even
    // if the load throws.
    loading.value = true
    try {
        loadXtream(ContentType.SERIES)
    } finally {
        loading.value = false
    }
}
