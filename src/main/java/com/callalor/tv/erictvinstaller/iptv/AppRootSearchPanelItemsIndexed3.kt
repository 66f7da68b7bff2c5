/*
 * Draws one search result cell for a given index inside one result group. LIVE and RADIO streams
 * become row tiles, and every other type becomes a poster card. The class holds the panel's shared
 * state: per-type focus requesters, lazy list states, grouped results, program buckets, EPG
 * lookups and callbacks. Each call wraps pieces of that state in small remembered action objects,
 * which handle keys, focus moves and clicks. Cross-group focus movement is left to those actions,
 * which receive the same maps and list states so they can scroll and request focus elsewhere.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.CoroutineScope

/**
 * The cell content is read from items, but the last-item check compares the index against
 * groupItems.lastIndex. resultFocusedIndexByType is a snapshot map handed to every focus action
 * this class builds.
 */
internal class AppRootSearchPanelItemsIndexed3(
    private val items: List<StreamEntity>,
    private val type: String,
    private val searchPosterEntry: (StreamEntity) -> PosterEntry,
    private val groupItems: List<StreamEntity>,
    private val groupIndex: Int,
    private val thisColumn: ColumnScope,
    private val visibleResultTypes: List<String>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val grouped: Map<String, List<StreamEntity>>,
    private val focusScope: CoroutineScope,
    private val resultsListState: LazyListState,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    private val onResultFocusChanged: (String, Int) -> Unit,
    private val onOpenVod: (StreamEntity) -> Unit,
    private val onOpenSeries: (StreamEntity) -> Unit,
    private val searchLiveEpgById: Map<Int, SearchResultEpgUi>,
    private val isParentalProtected: (StreamEntity) -> Boolean,
    private val voiceFocus: FocusRequester,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val epgReplayKey: String,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val onPlayLive: (StreamEntity) -> Unit,
    private val onPlayRadio: (StreamEntity) -> Unit,
) {
    /**
     * Invoked per lazy item with its position. The index must lie within items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside 0..items.lastIndex throws here, before anything is composed.
        val item = items[index]
        // Live and radio results are shown as row tiles, everything else as posters.
        if (type == "LIVE" || type == "RADIO") {
            // Only LIVE looks up EPG data. RADIO, or a LIVE id missing from the map, leaves the
            // subtitle and progress null.
            val epgUiModel = if (type == "LIVE") searchLiveEpgById[item.id] else null
            // The requester is fetched from the nested map by type and index. The same map is
            // given to the key and focus actions, so they can reach cells in other groups.
            val key = resultFocusRequester(resultItemFocusRequesters, type, index)
            // Only a change in one of the listed keys rebuilds the handler. voiceFocus,
            // resultFocusedIndexByType and the three EPG keys keep the values from the build that
            // created it.
            val moveToPrevious = remember(
                groupIndex,
                index,
                thisColumn,
                visibleResultTypes,
                programResultsByBucket,
                grouped,
                focusScope,
                resultsListState,
                resultRowListStates,
                resultItemFocusRequesters
            ) {
                // The handler gets both this cell's position and every structure that describes
                // the other groups, so one key event can move focus across groups.
                SearchResultKeyHandler(
                    groupIndex = groupIndex,
                    itemIndex = index,
                    column = thisColumn,
                    visibleResultTypes = visibleResultTypes,
                    programResultsByBucket = programResultsByBucket,
                    grouped = grouped,
                    focusScope = focusScope,
                    resultsListState = resultsListState,
                    resultRowListStates = resultRowListStates,
                    resultItemFocusRequesters = resultItemFocusRequesters,
                    voiceFocus = voiceFocus,
                    resultFocusedIndexByType = resultFocusedIndexByType,
                    epgReplayKey = epgReplayKey,
                    epgNowKey = epgNowKey,
                    epgFutureKey = epgFutureKey
                )
            }
            // A preview handler sees key events before the tile's own handlers, so the result
            // handler can act on a key before the tile reacts to it.
            Box(
                modifier = Modifier.onPreviewKeyEvent(moveToPrevious),
                contentAlignment = Alignment.TopStart
            ) {
                // The HomeEntry is rebuilt on every recomposition. Its kind follows the type
                // checked above, so only LIVE and RADIO are possible here.
                HomeRowItem(
                    item = HomeEntry(
                        kind = if (type == "LIVE") HomeEntryKind.LIVE else HomeEntryKind.RADIO,
                        id = item.id,
                        title = item.name,
                        posterUrl = item.icon,
                        subtitle = epgUiModel?.title,
                        progress = epgUiModel?.progress,
                        rating = item.rating,
                        isParentalProtected = isParentalProtected(item)
                    ),
                    width = 1f,
                    isFirst = index == 0,
                    isLast = index == groupItems.lastIndex,
                    focusRequester = key,
                    onFocused = remember(type, index, onResultFocusChanged) {
                        // The focus action is keyed on type, index and the callback. The shared
                        // index map is captured when it is first built.
                        SearchPanelFocusChangedAction(
                            type = type,
                            index = index,
                            onResultFocusChanged = onResultFocusChanged,
                            resultFocusedIndexByType = resultFocusedIndexByType
                        )
                    },
                    showEpgProgress = true,
                    subtitleMaxLines = 1,
                    onClick = remember(type, item, onPlayLive, onPlayRadio) {
                        // Both play callbacks are passed along with the type. The item is part of
                        // the remember key, so a different stream at this index gets a new action.
                        SearchPanelPlayAction(
                            type = type,
                            item = item,
                            onPlayLive = onPlayLive,
                            onPlayRadio = onPlayRadio
                        )
                    }
                )
            }
            // Returning early keeps the poster path below from also being composed for live or
            // radio items.
            return
        }
        // The poster entry comes from the caller's mapper. Only its protection flag is overridden
        // below.
        val posterEntry = searchPosterEntry(item)
        // The protection flag is an OR of the two sources, so it can be added but never cleared.
        // For example, a mapper value of false and a predicate result of true gives true.
        PosterCard(
            entry = posterEntry.copy(
                isParentalProtected = posterEntry.isParentalProtected || isParentalProtected(item)
            ),
            focusRequester = resultFocusRequester(resultItemFocusRequesters, type, index),
            onFocusChanged = remember(type, index, onResultFocusChanged) {
                SearchPanelFocusChangedAction(
                    type = type,
                    index = index,
                    onResultFocusChanged = onResultFocusChanged,
                    resultFocusedIndexByType = resultFocusedIndexByType
                )
            },
            onClick = remember(type, item, onOpenVod, onOpenSeries) {
                SearchPanelOpenAction(
                    type = type,
                    item = item,
                    onOpenVod = onOpenVod,
                    onOpenSeries = onOpenSeries
                )
            },
            requestFocusOnFocusEnter = if (index == 0) SearchPanelAlwaysTrue else null,
            onFocusEnter = if (index == groupItems.lastIndex) SearchPanelAlwaysTrueSecond else null,
            requestFocusOnFocusDown = if (groupIndex == 0) {
                remember(thisColumn) {
                    // Keyed on the column alone, so a new voiceFocus does not rebuild this
                    // reference.
                    SearchPanelVoiceFocusRef(thisColumn = thisColumn, voiceFocus = voiceFocus)
                }
            } else {
                remember(
                    groupIndex,
                    index,
                    visibleResultTypes,
                    resultItemFocusRequesters,
                    resultRowListStates,
                    resultsListState,
                    focusScope,
                    grouped,
                    programResultsByBucket
                ) {
                    // The EPG keys and the shared index map are passed in but are not part of the
                    // remember keys above.
                    SearchPanelResultFocusAction(
                        groupIndex = groupIndex,
                        index = index,
                        visibleResultTypes = visibleResultTypes,
                        resultItemFocusRequesters = resultItemFocusRequesters,
                        resultRowListStates = resultRowListStates,
                        resultsListState = resultsListState,
                        focusScope = focusScope,
                        resultFocusedIndexByType = resultFocusedIndexByType,
                        grouped = grouped,
                        programResultsByBucket = programResultsByBucket,
                        epgNowKey = epgNowKey,
                        epgFutureKey = epgFutureKey,
                        epgReplayKey = epgReplayKey
                    )
                }
            },
            requestFocusOnFocusRight = if (groupIndex < visibleResultTypes.lastIndex) {
                remember(
                    groupIndex,
                    index,
                    visibleResultTypes,
                    resultItemFocusRequesters,
                    resultRowListStates,
                    resultsListState,
                    focusScope,
                    grouped,
                    programResultsByBucket
                ) {
                    // This receives the same state as the result focus action. The two differ only
                    // in which action class handles the move.
                    SearchPanelNextResultFocusAction(
                        groupIndex = groupIndex,
                        index = index,
                        visibleResultTypes = visibleResultTypes,
                        resultItemFocusRequesters = resultItemFocusRequesters,
                        resultRowListStates = resultRowListStates,
                        resultsListState = resultsListState,
                        focusScope = focusScope,
                        resultFocusedIndexByType = resultFocusedIndexByType,
                        grouped = grouped,
                        programResultsByBucket = programResultsByBucket,
                        epgNowKey = epgNowKey,
                        epgFutureKey = epgFutureKey,
                        epgReplayKey = epgReplayKey
                    )
                }
            } else {
                // The explicit cast gives the null branch a function type, so the if-expression
                // types as a nullable () -> Unit.
                null as (() -> Unit)?
            }
        )
    }
}
