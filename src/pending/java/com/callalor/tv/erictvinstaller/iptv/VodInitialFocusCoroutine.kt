/*
 * Applies the first VOD sidebar selection once. It waits until loading ends, then takes the
 * arrival index, or the "All" index when there is none or it is rejected. For a non-negative row,
 * it arms that row's sort mode and loads its streams. It then stores the selection and marks focus
 * as applied.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Premier focus VOD (arrivée) ou « Tous » après chargement de la sidebar.
 */
internal suspend fun CoroutineScope.vodInitialFocusCoroutine(
    vodCategories: List<XtreamCategory>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    userDao: UserDao,
    catalogDao: IptvDao,
    isCategoryLockedForUi: (ContentType, XtreamCategory) -> Boolean,
    vodSpecialAllIndex: Int,
    activePlaylistId: String,
    loadStreamsFor: suspend (ContentType, Int, MediaPosterSortMode) -> Unit,
    vodInitialFocusApplied: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    selectedCatIndex: MutableState<Int>,
) {
    if (vodInitialFocusApplied.value) return
    if (vodCategories.isEmpty()) return
    // Polls every 50 ms. This never ends if loading stays true.
    while (loading.value) {
        delay(50)
    }
    // Checked again because another run may have applied focus during the wait.
    if (vodInitialFocusApplied.value) return
    val arrival = appRootResolveVodSeriesArrivalIndex(
        prefs,
        activeUserProfileId,
        ContentType.VOD,
        vodCategories,
        userDao,
        catalogDao,
    )
    // Un index négatif est conservé tel quel ; un index positif doit désigner une catégorie non verrouillée.
    val target = arrival?.takeIf { idx ->
        idx < 0 || run {
            // An out-of-range index is rejected just like a locked one, so both fall back to
            // vodSpecialAllIndex.
            val cat = vodCategories.getOrNull(idx) ?: return@run false
            !isCategoryLockedForUi(ContentType.VOD, cat)
        }
    } ?: vodSpecialAllIndex
    // A negative target, such as -1, is only stored as the selection. No streams are loaded for
    // it.
    if (target >= 0) {
        val cat = vodCategories.getOrNull(target)
        val sortMode = MediaPosterSortStore.loadAndArm(
            prefs = prefs,
            profileId = activeUserProfileId,
            playlistId = activePlaylistId,
            type = ContentType.VOD,
            groupKey = sidebarDisplayGroupStableKeyParts(
                selectedRow = target,
                categoryId = cat?.id,
                categoryName = cat?.name.orEmpty(),
            ),
        )
        loadStreamsFor(ContentType.VOD, target, sortMode)
    }
    // These run only after loadStreamsFor returns, so an exception leaves focus unapplied.
    selectedCatIndex.value = target
    vodInitialFocusApplied.value = true
}
