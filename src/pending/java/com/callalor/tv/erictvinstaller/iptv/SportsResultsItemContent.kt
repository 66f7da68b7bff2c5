/*
 * Renders one sports results section per lazy-list index by handing SportsResultsSectionBlock the
 * section plus a set of callbacks. Each callback is a thin lambda that forwards to a helper along
 * with the HashMap caches, MutableState holders and DAO held by the class, so every item works
 * with the same shared state. Callbacks are wrapped in remember and keyed on what they capture, so
 * recompositions reuse the same lambda until a key changes. Only the first section gets the header
 * and first-card focus targets.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

/**
 * Gathers the list, caches, state holders and callbacks once, so the per-item composable needs
 * only a scope and an index; the caches are plain HashMaps shared by all items, not Compose state.
 */
internal class SportsResultsItemContent(
    private val items: List<SportsResultsSection>,
    private val focusChipsOrTabs: () -> Unit,
    private val firstCardFocus: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val channelEpoch: Int,
    private val channelResolveCache: HashMap<String, SportsChannelResolveState>,
    private val familyDaysCache: HashMap<String, CatchupFamilyDays>,
    private val activeReminders: List<TvReminder>,
    private val reminderScopeKey: String,
    private val catalogDao: IptvDao,
    private val onPlayChannel: (XtreamChannel) -> Unit,
    private val streamEntityToXtream: (StreamEntity, ContentType) -> XtreamChannel,
    private val onOpenReplay: (XtreamChannel, StreamEntity?, DaySelector, SportsResultsSlot) -> Unit,
    private val prefs: SharedPreferences,
    private val onPlayVideo: (String, String, String?) -> Unit,
    private val indicativeChoiceCache: HashMap<String, IndicativeSportChannelChoice?>,
    private val disciplineIdDelegate: MutableState<String?>,
    private val standingsAvailableDelegate: MutableState<HashMap<String, Boolean>>,
    private val standingsOpenDelegate: MutableState<SportsCompetitionStandingsSource?>,
    private val channelIconIndexDelegate: MutableState<SportsReplayIconIndex?>,
    private val channelIndexDelegate: MutableState<SportsReplayChannelIndex?>,
    private val catchupIndexDelegate: MutableState<CatchupAvailabilityIndex?>,
    private val indicativeOpenDelegate: MutableState<SportsResultsSection?>
) {
    // The operator form lets an instance be called like a function, as content(scope, index),
    // which fits indexed lazy-list item content.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size; anything outside that range throws
        // IndexOutOfBoundsException.
        val section = items[index]
        // The second argument is true whenever a discipline id is selected. With three sections,
        // the second and third get null for both focus targets. Holders captured on first
        // composition still show updated values because they are read through .value.
        SportsResultsSectionBlock(
            section,
            disciplineIdDelegate.value != null,
            channelEpoch,
            // The standings entry only exists for competitions that have a table.
            onOpenStandings = if (standingsAvailableDelegate.value[section.competitionSlug] == true) {
                // section is also a key, so a different section at this index builds a new lambda
                // instead of reusing one bound to the old section.
                remember(coroutineScope, context, section) {
                    {
                        // The open action goes through the helper together with the
                        // standingsOpenDelegate holder, and nothing is returned to the block.
                        openSectionStandings(coroutineScope, context, section, standingsOpenDelegate)
                    }
                }
            } else {
                // A missing slug and a false entry both end up here, because only an explicit true
                // passes the == true check; an empty map, for example, gives null.
                null
            },
            ensureChannelIconIndex = remember {
                {
                    // This remember has no keys, so the lambda is built once per item composition
                    // and reused across recompositions.
                    ensureChannelIconIndex(channelIconIndexDelegate = channelIconIndexDelegate)
                    // The explicit Unit makes the lambda's result Unit, whatever
                    // ensureChannelIconIndex returns.
                    Unit
                }
            },
            stateForChannelKey = remember(channelResolveCache) {
                { key ->
                    resolveChannelState(channelResolveCache = channelResolveCache, key = key, channelIndexDelegate = channelIndexDelegate)
                }
            },
            availabilityForChoice = remember(familyDaysCache) {
                { section, choice ->
                    availabilityForChoice(familyDaysCache = familyDaysCache, section = section, choice = choice, channelIndexDelegate = channelIndexDelegate, catchupIndexDelegate = catchupIndexDelegate)
                }
            },
            activeReminderFor = remember(activeReminders, reminderScopeKey) {
                { section, choice -> findActiveReminder(activeReminders, reminderScopeKey, section, choice) }
            },
            onOpenPrimary = remember(coroutineScope, catalogDao, onPlayChannel, streamEntityToXtream) {
                { choice -> openPrimaryChannel(coroutineScope, onPlayChannel, streamEntityToXtream, catalogDao, choice) }
            },
            onOpenReplay = remember(coroutineScope, catalogDao, streamEntityToXtream, onOpenReplay) {
                { choice, day ->
                    openReplay(
                        scope = coroutineScope,
                        streamEntityToXtream = streamEntityToXtream,
                        onOpenReplay = onOpenReplay,
                        catalogDao = catalogDao,
                        channelIndexDelegate = channelIndexDelegate,
                        catchupIndexDelegate = catchupIndexDelegate,
                        choice = choice,
                        selector = day,
                    )
                }
            },
            onToggleReminder = remember(reminderScopeKey, prefs) {
                { section, reminder -> toggleSportsReminder(reminderScopeKey, prefs, section, reminder) }
            },
            onPlayVideo = remember(onPlayVideo) {
                { video -> playRecentVideo(onPlayVideo, video) }
            },
            replayTelemetryForChoice = remember(indicativeChoiceCache) {
                { choice -> indicativeChoiceFor(indicativeChoiceCache = indicativeChoiceCache, choice = choice, channelIndexDelegate = channelIndexDelegate, catchupIndexDelegate = catchupIndexDelegate) }
            },
            onOpenIndicative = remember {
                { section, _ -> openIndicative(indicativeOpenDelegate, section) }
            },
            headerFocusRequester = if (index == 0) focusChipsOrTabs else null,
            firstCardFocusRequester = if (index == 0) firstCardFocus else null,
        )
    }
}
