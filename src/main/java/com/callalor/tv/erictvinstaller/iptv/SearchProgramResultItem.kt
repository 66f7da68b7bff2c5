/*
 * Renders one program search result as a live-channel card in a lazy row, and wires up its key,
 * focus and click handling. Each call reads the result at the given index and wraps the card in a
 * Box. The Box's preview key handler is a remembered SearchResultKeyHandler that shares the row,
 * focus and EPG key state. The card's subtitle and progress display depend on whether the result
 * is in the FUTURE bucket. The requester map given to the key handler also supplies this card's
 * FocusRequester.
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
 * Holds the row's shared state for the life of the instance. items is indexed for each card, while
 * itemsInlined only decides which card is flagged last.
 */
internal class SearchProgramResultItem(
    private val items: List<SearchProgramResultUi>,
    private val groupIndex: Int,
    private val column: ColumnScope,
    private val visibleResultTypes: List<String>,
    private val programResultsByBucket: Map<SearchProgramBucket, List<SearchProgramResultUi>>,
    private val grouped: Map<String, List<StreamEntity>>,
    private val focusScope: CoroutineScope,
    private val resultsListState: LazyListState,
    private val resultRowListStates: Map<String, LazyListState>,
    private val resultItemFocusRequesters: Map<String, Map<Int, FocusRequester>>,
    private val voiceFocus: FocusRequester,
    private val resultFocusedIndexByType: SnapshotStateMap<String, Int>,
    private val epgReplayKey: String,
    private val epgNowKey: String,
    private val epgFutureKey: String,
    private val isParentalProtected: (StreamEntity) -> Boolean,
    private val itemsInlined: List<SearchProgramResultUi>,
    private val type: String,
    private val onResultFocusChanged: (String, Int) -> Unit,
    private val onPlayProgramResult: (SearchProgramResultUi) -> Unit,
    private val onPlayLive: (StreamEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass an index from this same list.
        val ui = items[index]
        val stream = ui.stream
        // Only FUTURE counts as upcoming; every other bucket gets the one-line subtitle and the
        // EPG progress bar.
        val isFuture = ui.bucket == SearchProgramBucket.FUTURE
        // voiceFocus, resultFocusedIndexByType and the three EPG keys are not remember keys.
        // Changing only those keeps the handler built with their earlier values.
        val focusCallback = remember(
            groupIndex,
            column,
            visibleResultTypes,
            programResultsByBucket,
            grouped,
            focusScope,
            resultsListState,
            resultRowListStates,
            resultItemFocusRequesters,
            index,
        ) {
            SearchResultKeyHandler(
                itemIndex = index,
                groupIndex = groupIndex,
                column = column,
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
                epgFutureKey = epgFutureKey,
            )
        }

        // Preview key events reach this Box before the card inside it, so the handler can consume
        // a key by returning true before the card sees it.
        Box(
            modifier = Modifier.onPreviewKeyEvent(focusCallback),
            contentAlignment = Alignment.TopStart,
        ) {
            // For a program titled News at 20:00, the subtitle is "News - 20:00" on one line. A
            // FUTURE result becomes three lines, "A venir", "News" and "20:00", which matches
            // subtitleMaxLines of 3.
            HomeRowItem(
                item = HomeEntry(
                    kind = HomeEntryKind.LIVE,
                    id = stream.id,
                    title = stream.name,
                    posterUrl = stream.icon,
                    subtitle = if (isFuture) {
                        "A venir\n${ui.programTitle}\n${ui.timeLabel}"
                    } else {
                        "${ui.programTitle} - ${ui.timeLabel}"
                    },
                    progress = ui.progress,
                    rating = stream.rating,
                    isParentalProtected = isParentalProtected(stream),
                ),
                width = 1f,
                isFirst = index == 0,
                isLast = index == itemsInlined.lastIndex,
                focusRequester = resultFocusRequester(resultItemFocusRequesters, type, index),
                onFocused = remember(type, index, onResultFocusChanged) {
                    SearchPanelFocusChangedAction(
                        resultFocusedIndexByType = resultFocusedIndexByType,
                        type = type,
                        index = index,
                        onResultFocusChanged = onResultFocusChanged,
                    )
                },
                showEpgProgress = !isFuture,
                subtitleMaxLines = if (isFuture) 3 else 1,
                onClick = remember(ui, onPlayProgramResult, onPlayLive, stream) {
                    // onPlayLive is wrapped so the handler receives a no-argument action already
                    // bound to this result's stream.
                    ProgramPlayHandler(
                        program = ui,
                        onPlayProgramResult = onPlayProgramResult,
                        onPlayLive = { onPlayLive(stream) },
                        stream = stream,
                    )
                },
            )
        }
    }
}
