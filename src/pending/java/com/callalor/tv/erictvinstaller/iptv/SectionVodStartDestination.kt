/*
 * Applies the VOD section's start destination when a default VOD open is pending and categories
 * exist. It first selects a preliminary arrival index and keeps reasserting it while a load runs.
 * It then resolves the final index, loads that category's streams with the saved poster sort and
 * selects it. Finally it clears the pending request so the work happens once.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.delay

internal suspend fun sectionVodStartDestination(
    section: Section,
    uiState: AppRootUiState,
    vodCategories: List<XtreamCategory>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    userDao: UserDao,
    catalogDao: IptvDao,
    isCategoryLockedForUi: (ContentType, XtreamCategory) -> Boolean,
    activePlaylistId: String?,
    loadStreamsFor: suspend (ContentType?, Int?, MediaPosterSortMode?) -> Unit,
    selectedCatIndex: MutableState<Int>,
    loading: MutableState<Boolean>,
    vodInitialFocusApplied: MutableState<Boolean>,
) {
    if (section != Section.VOD) return
    if (uiState.pendingMediaDefaultOpen != ContentType.VOD) return
    if (vodCategories.isEmpty()) return
    val vodArrivalRaw = SectionStartDestinationStore.resolveMediaArrivalIndex(
        prefs,
        activeUserProfileId,
        ContentType.VOD,
        vodCategories,
        -1,
        -2,
        true,
        true,
    )
    // Negative indices pass through unchanged. A non-negative index becomes null when it is out of
    // range or its category is locked for the UI.
    val vodArrivalPrime = vodArrivalRaw?.takeIf { idx ->
        if (idx < 0) {
            true
        } else {
            val c = vodCategories.getOrNull(idx)
            c != null && !isCategoryLockedForUi(ContentType.VOD, c)
        }
    }
    if (vodArrivalPrime != null && selectedCatIndex.value != vodArrivalPrime) {
        selectedCatIndex.value = vodArrivalPrime
    }
    // Polls every 50 ms until loading clears, reselecting the preliminary index in case the
    // running load changed the selection.
    while (loading.value) {
        delay(50)
        if (vodArrivalPrime != null && selectedCatIndex.value != vodArrivalPrime) {
            selectedCatIndex.value = vodArrivalPrime
        }
    }
    vodInitialFocusApplied.value = true
    // The final target comes from a separate resolver that also consults the user and catalogue
    // DAOs.
    var vodTargetIdx = appRootResolveVodSeriesArrivalIndex(
        prefs,
        activeUserProfileId,
        ContentType.VOD,
        vodCategories,
        userDao,
        catalogDao,
    )
    // Same filter as the preliminary index: locked or out-of-range categories are dropped.
    vodTargetIdx = vodTargetIdx?.takeIf { idx ->
        if (idx < 0) {
            true
        } else {
            val c = vodCategories.getOrNull(idx)
            c != null && !isCategoryLockedForUi(ContentType.VOD, c)
        }
    }
    // With no usable target the value is -3, so no streams load and the selection is set to -3.
    // Negative resolver results also skip loading.
    val vodTarget = vodTargetIdx ?: -3
    if (vodTarget >= 0) {
        val vodCat = vodCategories.getOrNull(vodTarget)
        val vodPlaylist = activePlaylistId
        // Applique l'ordre de tri enregistré lors du chargement automatique.
        val vodSort = MediaPosterSortStore.loadAndArm(
            prefs,
            activeUserProfileId,
            vodPlaylist,
            ContentType.VOD,
            sidebarDisplayGroupStableKeyParts(vodTarget, vodCat?.id, vodCat?.name.orEmpty()),
        )
        // The saved sort is keyed by profile, playlist and the target category's index, id and
        // name.
        loadStreamsFor(ContentType.VOD, vodTarget, vodSort)
    }
    if (selectedCatIndex.value != vodTarget) {
        selectedCatIndex.value = vodTarget
    }
    // Clearing the request makes any later call return at the second guard.
    uiState.pendingMediaDefaultOpen = null
}
