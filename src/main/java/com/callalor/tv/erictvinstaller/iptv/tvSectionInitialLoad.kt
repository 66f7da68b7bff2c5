/*
 * Repairs the live category data for the TV section and then starts an EPG foreground refresh. A
 * live reload through loadXtreamSafely happens only when categories are empty, the first category
 * is not live, or the selected live category has no loaded streams. The reload is also skipped
 * during a subscription change, while a sync overlay is shown, while a load is in progress, or
 * when no API can be built. The loading flag is set around the reload and cleared even on failure.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun tvSectionInitialLoad(
    scope: CoroutineScope,
    subscriptionChangeInFlight: Boolean,
    syncOverlay: Pair<String, Float>?,
    buildApiOrNull: () -> XtreamApi?,
    epgLoading: Boolean,
    categories: MutableState<List<XtreamCategory>>,
    selectedCatIndex: MutableState<Int>,
    streams: MutableState<List<XtreamStream>>,
    loading: MutableState<Boolean>,
    onLoadXtreamSafely: suspend (ContentType, String) -> Boolean,
    ensureXmltvLoadedForForegroundEntry: suspend () -> Unit,
    epgForegroundRefreshToken: MutableState<Long>,
) {
    val firstCat = categories.value.firstOrNull()
    val contentTypeFromCategory = firstCat?.type
    // This is null when the index is out of range or the selected category is not live.
    val selectedCat = categories.value.getOrNull(selectedCatIndex.value)?.takeIf { it.type == ContentType.LIVE }
    // Catégorie live sélectionnée pour laquelle aucune chaîne n'est chargée
    val selectedCatMissingStreams = selectedCat != null && selectedCat.id > 0 &&
        streams.value.none { it.type == ContentType.LIVE && it.categoryId == selectedCat.id }
    // For example, a selected live category with id 4 and streams only from category 7 triggers a
    // repair. A selected id of 0 or below never triggers one.
    val needsCategoryRepair = categories.value.isEmpty() ||
        contentTypeFromCategory != ContentType.LIVE ||
        selectedCatMissingStreams
    // Checking loading.value keeps a load that is already running from being started a second
    // time.
    val shouldLoadLive = !subscriptionChangeInFlight &&
        syncOverlay == null &&
        !loading.value &&
        needsCategoryRepair &&
        buildApiOrNull() != null
    if (shouldLoadLive) {
        loading.value = true
        try {
            loadXtreamSafely(onLoadXtreamSafely, ContentType.LIVE, "tv_section_init")
        } finally {
            loading.value = false
        }
    }

    // The EPG refresh is launched rather than awaited, so this function returns without waiting
    // for XMLTV. It runs whether or not a live reload happened.
    if (!epgLoading && buildApiOrNull() != null) {
        scope.launch {
            runEpgForegroundRefresh(
                ensureXmltvLoadedForForegroundEntry = ensureXmltvLoadedForForegroundEntry,
                epgForegroundRefreshToken = epgForegroundRefreshToken
            )
        }
    }
}
