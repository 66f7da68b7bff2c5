/*
 * Keeps the home screen's AI selection section current for as long as the calling coroutine stays
 * active. Each pass re-filters the current sections through HomeAiSelectionSection. Unless heavy
 * work is suspended, it then asks HomeEngine for a fresh daily AI section, applies parental and
 * visibility filters on the IO dispatcher, and swaps the single "ai_selection" entry in
 * sectionsState at its previous position. Each pass ends with a delay that depends on whether that
 * section is present, capped by the time left until the next day boundary.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun refreshHomeSectionsLoop(
    prefs: SharedPreferences,
    suspendHeavyWorkForUhdPlayback: Boolean,
    sectionsState: MutableState<List<HomeSection>>,
    activeUserProfileId: String,
    catalogDao: IptvDao,
    dailyFavoritesState: State<List<FavoriteEntity>>,
    dailyPlaybacksState: State<List<PlaybackEntity>>,
    activePlaylistId: String,
    unlockedParentalCategories: Set<String>
) {
    while (coroutineContext.isActive) {
        sectionsState.value = HomeAiSelectionSection.filterCachedSections(prefs, sectionsState.value)
        // The flag is a fixed parameter, so when it is true the loop only re-filters and waits for
        // its whole run and never refreshes.
        if (!suspendHeavyWorkForUhdPlayback) {
            // Refresh failures are ignored, but cancellation must still propagate.
            val refreshedAiSection = try {
                HomeEngine.refreshDailyAiSection(
                    prefs,
                    activeUserProfileId,
                    dailyFavoritesState.value,
                    dailyPlaybacksState.value,
                    catalogDao,
                    emptyList()
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (refreshedAiSection != null) {
                val visibleAiSections = withContext(Dispatchers.IO) {
                    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
                    val parentallyFilterableSections = ParentalContentFilter.filterHomeSections(
                        prefs,
                        activeUserProfileId,
                        catalogDao,
                        refreshedAiSection,
                        ignoredHomeParentalGroupIdsByType(unlockedParentalCategories)
                    )
                    ContentVisibilityFilter.filterHomeSections(visibility, parentallyFilterableSections)
                }
                val aiSection = visibleAiSections.firstOrNull { it.key == "ai_selection" }
                val currentSections = sectionsState.value
                // The old position is taken before removal so the new section keeps its slot, and
                // -1 means there was none.
                val currentAiIndex = currentSections.indexOfFirst { it.key == "ai_selection" }
                val nextSections = currentSections
                    .filterNot { it.key == "ai_selection" }
                    .toMutableList()
                // When filtering drops the refreshed section, the old entry is still removed, so
                // the row disappears until a later pass.
                if (aiSection != null) {
                    // Removing the old entry shortens the list, so the index is clamped. With five
                    // sections and the AI row at index 4, nextSections holds four and the insert
                    // goes at 4, which is the end. With no earlier row, the insert goes first.
                    val insertIndex = if (currentAiIndex >= 0) currentAiIndex.coerceAtMost(nextSections.size) else 0
                    nextSections.add(insertIndex, aiSection)
                }
                sectionsState.value = HomeAiSelectionSection.filterCachedSections(prefs, nextSections)
            }
        }
        // Refresh every 15 minutes once the AI section is shown, retry after a minute otherwise,
        // and never wait past the next day boundary.
        delay(
            minOf(
                if (sectionsState.value.any { it.key == "ai_selection" }) {
                    900_000L
                } else {
                    60_000L
                },
                HomeAiSelectionDayPolicy.nextDayDelayMs()
            )
        )
    }
}
