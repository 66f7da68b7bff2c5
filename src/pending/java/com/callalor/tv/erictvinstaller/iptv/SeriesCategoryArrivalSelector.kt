/*
 * Picks the series category to open on entering the series section with a pending series default
 * open. A stored arrival index is resolved, kept only if it is negative or names an unlocked
 * category, and applied until loading ends. A second target is then resolved; a non-negative one
 * has its streams loaded with its stored sort mode before it becomes the selection. Clearing the
 * pending request makes later restarts return at the guard.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.delay

@Composable
internal fun seriesCategoryArrivalSelector(
    section: Section,
    uiState: AppRootUiState,
    seriesCategories: List<XtreamCategory>,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    userDao: UserDao,
    catalogDao: IptvDao,
    isCategoryLockedForUi: (ContentType, XtreamCategory?) -> Boolean,
    activePlaylistId: String,
    loadStreamsFor: suspend (ContentType, Int, MediaPosterSortMode) -> Unit,
    selectedCatIndex: MutableState<Int>,
    loading: MutableState<Boolean>,
    seriesInitialFocusApplied: MutableState<Boolean>,
) {
    // Restarts on any key change, but the three guards below make a restart do nothing unless
    // every condition holds.
    LaunchedEffect(section, uiState.pendingMediaDefaultOpen, seriesCategories) {
        if (section != Section.SERIES) return@LaunchedEffect
        if (uiState.pendingMediaDefaultOpen != ContentType.SERIES) return@LaunchedEffect
        if (seriesCategories.isEmpty()) return@LaunchedEffect
        // The takeIf lets negative indices through unchanged and turns an out-of-range or locked
        // index into null.
        val resolvedArrivalIdx = SectionStartDestinationStore.resolveMediaArrivalIndex(
            prefs, activeUserProfileId, ContentType.SERIES, seriesCategories,
            -1, -2, true, true,
        )?.takeIf { targetIdx ->
            targetIdx < 0 || seriesCategories.getOrNull(targetIdx)?.let { !isCategoryLockedForUi(ContentType.SERIES, it) } == true
        }
        // Re-apply the arrival selection on every poll until loading has finished.
        while (true) {
            // A null arrival index leaves the selection alone while waiting.
            resolvedArrivalIdx?.let { idx ->
                if (selectedCatIndex.value != idx) selectedCatIndex.value = idx
            }
            // The check follows the assignment, so the selection is applied at least once even
            // when loading has already finished.
            if (!loading.value) break
            delay(50)
        }
        seriesInitialFocusApplied.value = true
        val vodSeriesTarget = appRootResolveVodSeriesArrivalIndex(
            prefs, activeUserProfileId, ContentType.SERIES, seriesCategories, userDao, catalogDao,
        )?.takeIf { targetIdx ->
            targetIdx < 0 || seriesCategories.getOrNull(targetIdx)?.let { !isCategoryLockedForUi(ContentType.SERIES, it) } == true
        }
        // With no usable target, -3 is used, which skips stream loading below.
        val targetIdx = when {
            vodSeriesTarget != null -> vodSeriesTarget
            else -> -3
        }
        if (targetIdx >= 0) {
            val cat = seriesCategories.getOrNull(targetIdx)
            val sortMode = MediaPosterSortStore.loadAndArm(
                prefs, activeUserProfileId, activePlaylistId, ContentType.SERIES,
                sidebarDisplayGroupStableKeyParts(targetIdx, cat?.id, cat?.name.orEmpty()),
            )
            // loadStreamsFor suspends, so the streams are requested before the selection changes
            // below.
            loadStreamsFor(ContentType.SERIES, targetIdx, sortMode)
        }
        if (selectedCatIndex.value != targetIdx) selectedCatIndex.value = targetIdx
        // Clearing this makes the guard on the pending request end every later restart early.
        uiState.pendingMediaDefaultOpen = null
    }
}
