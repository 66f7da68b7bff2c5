/*
 * Starts a VOD-only Xtream load through loadXtream, but only when no other work is running and the
 * catalogue lacks VOD. It holds loadingState true for the whole call.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/** Garantit le catalogue VOD au premier affichage s'il n'est pas déjà chargé. */
internal suspend fun loadVodIfNeeded(
    categories: List<XtreamCategory>,
    subscriptionChangeInFlight: Boolean,
    uiState: AppRootUiState,
    buildApiOrNull: () -> XtreamApi?,
    loadXtream: suspend (ContentType?) -> Unit,
    syncOverlayState: MutableState<Pair<String, Float>?>,
    loadingState: MutableState<Boolean>,
) {
    // The catalogue counts as missing when it is empty or its first category has another type.
    val vodStreamsMissing =
        categories.isEmpty() || categories.firstOrNull()?.type != ContentType.VOD
    // buildApiOrNull runs last, so it is only called after the cheaper checks pass.
    if (!subscriptionChangeInFlight &&
        syncOverlayState.value == null &&
        !loadingState.value &&
        uiState.sourceMode == SourceMode.XTREAM_API &&
        vodStreamsMissing &&
        buildApiOrNull() != null
    ) {
        loadingState.value = true
        try {
            loadXtream(ContentType.VOD)
        } finally {
            // Resetting in finally clears the flag even if the load throws, so later calls are not
            // blocked.
            loadingState.value = false
        }
    }
}
