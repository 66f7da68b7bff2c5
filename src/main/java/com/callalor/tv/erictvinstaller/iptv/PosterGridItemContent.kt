/*
 * Draws one poster cell of a lazy grid. For an index it works out the row and column, then picks
 * the requester that Up should reach: a hero control for the first row, otherwise the poster one
 * row above. It keeps a stable key, a focus requester and key, focus, focus-property and click
 * handlers in remembered composer slots. Each slot is rebuilt only when the inputs checked for it
 * change, and then all of them are handed to a PosterCard. The requester maps and navigation
 * arrays are shared by reference, so writes here are seen by the key handler and the requester
 * lookups.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds every input a cell needs, so one instance serves each index. The IntArray and Array fields
 * are shared by reference, which lets all cells and their key handlers read and write the same
 * navigation state.
 */
internal class PosterGridItemContent(
    private val items: List<PosterEntry>,
    private val columns: Int,
    private val entries: List<PosterEntry>,
    private val gridSettledRowTopInsetPx: Int,
    private val onGridExitLeft: () -> Unit,
    private val showGroups: Boolean,
    private val onRememberEntryOpenContext: (PosterEntry, Int, Int, String) -> Unit,
    private val selectedGroupStableKey: String?,
    private val latestOnEntryLongPressState: State<((PosterEntry) -> Unit)?>,
    private val posterLongPressHandler: (PosterEntry) -> Unit,
    private val entryRequestersByKey: MutableMap<String, FocusRequester>,
    private val entryFocusRequester: FocusRequester,
    private val entryRequesters: MutableMap<Int, FocusRequester>,
    private val onSearch: () -> Unit,
    private val visibleOnRefresh: () -> Unit,
    private val refreshButtonRequester: FocusRequester,
    private val searchButtonRequester: FocusRequester,
    private val onMediaSortModeSelected: (MediaSortMode) -> Unit,
    private val sortButtonRequester: FocusRequester,
    private val gridRequestedFocusIndexRef: IntArray,
    private val gridPendingVerticalTargetIndexRef: IntArray,
    private val gridNavigationGenerationRef: IntArray,
    private val gridNavigationJobRef: Array<Job?>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val posterFocusedHandler: (Int, PosterEntry) -> Unit,
    private val posterClickHandler: (PosterEntry) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // changed is fixed at 0, so no change information comes from the caller, and both scope
        // and index are compared against the composer below.
        val actualComposer = currentComposer
        val changed = 0
        sourceInformation(actualComposer, "C498@21519L26:LazyGridDsl.kt#7791vq")
        var dirty = changed
        if (changed and 6 == 0) {
            // Records scope as 4 when it differs from the last composition and as 2 when it does
            // not.
            dirty = dirty or (if (actualComposer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            // Records index as 32 when it changed and as 16 when it did not; indexChanged() reads
            // this bit later.
            dirty = dirty or (if (actualComposer.changed(index)) 32 else 16)
        }
        // When this test fails, the whole group is skipped at the else branch and the previous
        // output is kept.
        if (dirty and 147 xor 146 != 0 || !actualComposer.skipping) {
            if (isTraceInProgress()) {
                // Trace events are emitted only while tracing is active and must pair with
                // traceEventEnd below.
                traceEventStart(
                    1229287273,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:498)",
                )
            }
            val entry = items[index]
            // Pairs with endReplaceGroup near the end; every remembered slot read below belongs to
            // this group.
            actualComposer.startReplaceGroup(1244114635)
            // With 5 columns and index 12: columnIndex 2, rowStartIndex 10, rowEndIndex min(15,
            // entries.size), and showTopSection is true because 12 > 10.
            val columnIndex = index % columns
            val rowStartIndex = index / columns * columns
            val rowEndIndex = (rowStartIndex + columns).coerceAtMost(entries.size)
            val showTopSection = index > rowStartIndex
            // This requester becomes the key handler's upTarget, the focus destination when moving
            // up.
            val requester =
                if (index < columns) {
                    posterGridBrowserHeroRequesterForColumn(
                        onSearch = onSearch,
                        onRefresh = visibleOnRefresh,
                        columnCount = columns,
                        refreshButtonRequester = refreshButtonRequester,
                        searchButtonRequester = searchButtonRequester,
                        onMediaSortModeSelected = onMediaSortModeSelected,
                        sortButtonRequester = sortButtonRequester,
                        columnIndex = columnIndex,
                    )
                } else {
                    // index - columns selects the poster directly above; with 5 columns, index 12
                    // looks up entry 7.
                    posterGridBrowserRequesterFor(
                        entries = entries,
                        entryRequestersByKey = entryRequestersByKey,
                        entryFocusRequester = entryFocusRequester,
                        entryRequesters = entryRequesters,
                        index = index - columns,
                    )
                }
            // The stable key is recomputed only when the entry compares as changed.
            val stableKeyInvalid = actualComposer.changed(entry)
            // Each rememberedValue call reads the next slot in order, so the sequence of remember
            // blocks here must not be reordered, or the casts below would read the wrong value.
            var rememberedStableKey = actualComposer.rememberedValue()
            if (stableKeyInvalid || rememberedStableKey == Composer.Empty) {
                rememberedStableKey = posterEntryStableKey(entry)
                actualComposer.updateRememberedValue(rememberedStableKey)
            }
            val stableKey = rememberedStableKey as String
            val isFirstEntry = index == 0
            // The requester is rebuilt only when the stable key or the first-entry flag changes.
            val entryRequesterInvalid = actualComposer.changed(stableKey) or actualComposer.changed(isFirstEntry)
            var rememberedEntryRequester = actualComposer.rememberedValue()
            if (entryRequesterInvalid || rememberedEntryRequester == Composer.Empty) {
                rememberedEntryRequester =
                    if (index == 0) {
                        // The first poster always registers the shared entryFocusRequester under
                        // its key, so lookups by key for it reach that requester.
                        entryRequestersByKey[stableKey] = entryFocusRequester
                        entryFocusRequester
                    } else {
                        // The first entry's shared requester must never be reused for another poster.
                        val existing = entryRequestersByKey[stableKey]
                        // An existing requester for the key is reused, so a poster keeps its
                        // requester when the cell is recomposed; otherwise a new one is created
                        // and stored.
                        if (existing == null || existing === entryFocusRequester) {
                            val created = FocusRequester()
                            entryRequestersByKey[stableKey] = created
                            created
                        } else {
                            existing
                        }
                    }
                actualComposer.updateRememberedValue(rememberedEntryRequester)
            }
            val entryRequester = rememberedEntryRequester as FocusRequester
            val entryCount = entries.size
            // Each call consumes a composer slot, so the index check is evaluated anew per remembered value.
            val indexDirty = (dirty and 0x70) xor 0x30
            // With 32 recorded at the index check, dirty and 0x30 equals 32 and this returns true;
            // with 16 it returns false.
            fun indexChanged(): Boolean =
                indexDirty > 32 && actualComposer.changed(index) || dirty and 0x30 == 32
            // Only these inputs trigger a rebuild. The shared arrays, coroutine scope, grid state
            // and requester maps are kept from the build that created the handler.
            val previewKeyHandlerInvalid =
                indexChanged() or actualComposer.changed(rowStartIndex) or actualComposer.changed(rowEndIndex) or
                    actualComposer.changed(entryCount) or actualComposer.changedInstance(entries) or
                    actualComposer.changed(columns) or
                    actualComposer.changed(requester) or actualComposer.changed(gridSettledRowTopInsetPx) or
                    actualComposer.changed(onGridExitLeft)
            var rememberedPreviewKeyHandler = actualComposer.rememberedValue()
            if (previewKeyHandlerInvalid || rememberedPreviewKeyHandler == Composer.Empty) {
                // showTopSection is passed as hasLeftNeighbor. It is false only for the first cell
                // of a row, for example index 10 with 5 columns.
                rememberedPreviewKeyHandler =
                    PreviewKeyHandler(
                        hasLeftNeighbor = showTopSection,
                        onGridExitLeft = onGridExitLeft,
                        gridRequestedFocusIndexRef = gridRequestedFocusIndexRef,
                        idx = index,
                        columns = columns,
                        gridPendingVerticalTargetIndexRef = gridPendingVerticalTargetIndexRef,
                        gridNavigationGenerationRef = gridNavigationGenerationRef,
                        gridNavigationJobRef = gridNavigationJobRef,
                        scope = coroutineScope,
                        entries = entries,
                        gridItemsScope = scope,
                        upTarget = requester,
                        gridSettledRowTopInsetPx = gridSettledRowTopInsetPx,
                        entryRequestersByKey = entryRequestersByKey,
                        entryFocusRequester = entryFocusRequester,
                        entryRequesters = entryRequesters,
                        gridState = gridState,
                    )
                actualComposer.updateRememberedValue(rememberedPreviewKeyHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val previewKeyHandler = rememberedPreviewKeyHandler as (KeyEvent) -> Boolean
            val focusedHandlerInvalid = indexChanged() or actualComposer.changed(stableKey)
            var rememberedFocusedHandler = actualComposer.rememberedValue()
            if (focusedHandlerInvalid || rememberedFocusedHandler == Composer.Empty) {
                // Built from posterFocusedHandler and the index, and rebuilt when the index or the
                // stable key changes.
                rememberedFocusedHandler = PosterItemFocusedHandler(posterFocusedHandler, index)
                actualComposer.updateRememberedValue(rememberedFocusedHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val posterItemFocusedHandler = rememberedFocusedHandler as (PosterEntry) -> Unit
            // The focus properties depend only on showGroups.
            val focusPropertiesInvalid = actualComposer.changed(showGroups)
            var rememberedFocusProperties = actualComposer.rememberedValue()
            if (focusPropertiesInvalid || rememberedFocusProperties == Composer.Empty) {
                rememberedFocusProperties = FocusPropertiesHandler(showGroups)
                actualComposer.updateRememberedValue(rememberedFocusProperties)
            }
            @Suppress("UNCHECKED_CAST")
            val focusProperties = rememberedFocusProperties as FocusProperties.() -> Unit
            // Only the first 14 indices are marked priority: index 13 gives true, index 14 gives
            // false.
            val priority = index < 14
            // Rebuilt when the context callback, index, entries list or selected group key
            // changes; a null group key is passed on as orEmpty().
            val clickHandlerInvalid =
                actualComposer.changed(onRememberEntryOpenContext) or indexChanged() or
                    actualComposer.changedInstance(entries) or actualComposer.changed(selectedGroupStableKey)
            var rememberedClickHandler = actualComposer.rememberedValue()
            if (clickHandlerInvalid || rememberedClickHandler == Composer.Empty) {
                rememberedClickHandler =
                    PosterEntryClickHandler(
                        onRememberEntryOpenContext = onRememberEntryOpenContext,
                        idx = index,
                        entries = entries,
                        selectedGroupStableKey = selectedGroupStableKey.orEmpty(),
                        posterClickHandler = posterClickHandler,
                    )
                actualComposer.updateRememberedValue(rememberedClickHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val clickHandler = rememberedClickHandler as (PosterEntry) -> Unit
            // The modifier order matters: focus properties are applied, then the requester is
            // attached, then the key handler sees key events before the card does.
            PosterCard(
                entry = entry,
                modifier =
                    Modifier
                        .focusProperties(focusProperties)
                        .focusRequester(entryRequester)
                        .onPreviewKeyEvent(previewKeyHandler),
                cardWidth = 104.dp,
                cardHeight = 156.dp,
                priority = priority,
                onFocused = posterItemFocusedHandler,
                onClick = clickHandler,
                onLongClick =
                    if (latestOnEntryLongPressState.value != null) {
                        // Reading latestOnEntryLongPressState.value during composition recomposes
                        // the cell when it changes. A null value gives the card no long-click
                        // action.
                        posterLongPressHandler
                    } else {
                        null
                    },
            )
            actualComposer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the earlier output for this cell without running any of the code above.
            actualComposer.skipToGroupEnd()
        }
    }
}
