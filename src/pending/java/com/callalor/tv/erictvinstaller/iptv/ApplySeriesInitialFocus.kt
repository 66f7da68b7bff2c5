/*
 * Picks the series screen's starting category once: it waits until series loading ends, resolves a
 * remembered arrival index, and falls back to seriesSpecialAllIndex when none is found or its
 * category is locked. It then loads that category's streams with its stored sort mode, records the
 * selection and sets the applied flag so later calls do nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.delay

/**
 * Applique une seule fois la catégorie d’entrée des séries, après la fin du chargement :
 * l’index d’arrivée mémorisé s’il n’est pas verrouillé, sinon [seriesSpecialAllIndex].
 */
suspend fun applySeriesInitialFocus(
    seriesCategories: List<XtreamCategory>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    userDao: UserDao,
    catalogDao: IptvDao,
    isCategoryLockedForUi: (ContentType, XtreamCategory) -> Boolean,
    seriesSpecialAllIndex: Int,
    activePlaylistId: String,
    loadStreamsFor: suspend (ContentType, Int, MediaPosterSortMode) -> Unit,
    seriesInitialFocusApplied: MutableState<Boolean>,
    seriesLoading: MutableState<Boolean>,
    seriesSelectedCatIndex: MutableState<Int>,
) {
    if (seriesInitialFocusApplied.value || seriesCategories.isEmpty()) return
    // Polls every 50 ms and keeps suspending for as long as seriesLoading stays true.
    while (seriesLoading.value) {
        delay(50)
    }
    // Checked again because the flag can change while waiting.
    if (seriesInitialFocusApplied.value) return
    val vodIdx = appRootResolveVodSeriesArrivalIndex(
        prefs,
        activeUserProfileId,
        ContentType.SERIES,
        seriesCategories,
        userDao,
        catalogDao,
    )?.takeIf { idx ->
        // Un index négatif est conservé tel quel ; sinon la catégorie doit exister et ne pas être verrouillée.
        val c = seriesCategories.getOrNull(idx)
        idx < 0 || (c != null && !isCategoryLockedForUi(ContentType.SERIES, c))
    }
    // For example, a remembered index 3 whose category is locked becomes null, so
    // seriesSpecialAllIndex is used.
    val initial = vodIdx ?: seriesSpecialAllIndex
    // A negative index loads nothing but is still stored as the selection.
    if (initial >= 0) {
        val c = seriesCategories.getOrNull(initial)
        loadStreamsFor(
            ContentType.SERIES,
            initial,
            MediaPosterSortStore.loadAndArm(
                prefs,
                activeUserProfileId,
                activePlaylistId,
                ContentType.SERIES,
                sidebarDisplayGroupStableKeyParts(initial, c?.id, c?.name.orEmpty()),
            ),
        )
    }
    seriesSelectedCatIndex.value = initial
    seriesInitialFocusApplied.value = true
}
