/*
 * Handles D-pad key presses for one cell of a lazy poster grid. Each arrow key becomes a target
 * index, and the move is carried out in a launched coroutine that scrolls and moves focus. All
 * cells share their state through single-element arrays: the requested focus index, a pending
 * vertical target, a navigation generation counter and the running navigation job. Each accepted
 * move increments the generation and cancels the previous job, so only the newest press keeps
 * acting. The start position is the last requested index when it is valid, otherwise this cell's
 * idx, so rapid presses chain from the last request.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Preview key handler for a poster grid cell: moves focus within the grid with the D-pad. */
internal class PreviewKeyHandler(
    private val hasLeftNeighbor: Boolean,
    private val onGridExitLeft: (() -> Unit)?,
    private val gridRequestedFocusIndexRef: IntArray, // single-element mutable holder, read and written at [0]
    private val idx: Int,
    private val columns: Int,
    private val gridPendingVerticalTargetIndexRef: IntArray,
    private val gridNavigationGenerationRef: IntArray,
    private val gridNavigationJobRef: Array<Job?>,
    private val scope: CoroutineScope,
    private val entries: List<PosterEntry>,
    private val gridItemsScope: LazyGridItemScope,
    private val upTarget: FocusRequester?,
    private val gridSettledRowTopInsetPx: Int,
    private val entryRequestersByKey: Map<String, FocusRequester>,
    private val entryFocusRequester: FocusRequester,
    private val entryRequesters: Map<Int, FocusRequester>,
    private val gridState: LazyGridState,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true when the event is consumed. When Left is pressed on a cell with no left
     * neighbour and an exit handler exists, both key-down and key-up are swallowed. The exit
     * handler then runs only on key-up, and other event types return false.
     */
    override operator fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.DirectionLeft && !hasLeftNeighbor && onGridExitLeft != null) {
            return when (event.type) {
                KeyEventType.KeyDown -> true
                KeyEventType.KeyUp -> { onGridExitLeft(); true }
                else -> false
            }
        }
        // From here only key-down is handled, so key-up for the remaining cases is left
        // unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // Example with columns 5: current 7 gives rowStart 5, so the target is 6. Current
                // 5 is already at rowStart, so the else branch runs instead.
                val current = gridRequestedFocusIndexRef[0].takeIf { it in entries.indices } ?: idx
                val rowStart = (current / columns) * columns
                if (current > rowStart) {
                    // A horizontal move clears the pending vertical target by storing -1.
                    gridPendingVerticalTargetIndexRef[0] = -1
                    val target = current - 1
                    // The new generation is captured before launching, so the coroutine can tell
                    // whether a later press has superseded it.
                    val generation = ++gridNavigationGenerationRef[0]
                    // The requested index is updated synchronously, so a second press before focus
                    // lands steps on from 6 rather than from 7.
                    gridRequestedFocusIndexRef[0] = target
                    gridNavigationJobRef[0]?.cancel()
                    gridNavigationJobRef[0] = scope.launch {
                        navigateLeft(
                            targetIndex = target,
                            columns = columns,
                            topInsetPx = gridSettledRowTopInsetPx,
                            generationRef = gridNavigationGenerationRef,
                            generation = generation,
                            entries = entries,
                            byKey = entryRequestersByKey,
                            fallback = entryFocusRequester,
                            byIndex = entryRequesters,
                            gridState = gridState,
                        )
                    }
                    true
                } else {
                    // This is reached at the row start even when hasLeftNeighbor is true, and it
                    // fires the exit handler on key-down. The event is consumed whether or not a
                    // handler exists.
                    onGridExitLeft?.invoke()
                    true
                }
            }
            Key.DirectionRight -> {
                val current = gridRequestedFocusIndexRef[0].takeIf { it in entries.indices } ?: idx
                // The row end is capped at entries.size so a partial last row stops at its final
                // entry. With columns 5, size 12 and current 10, the bound is min(15, 12) = 12, so
                // 11 is allowed. From 11 no move happens.
                if (current + 1 < minOf((current / columns) * columns + columns, entries.size)) {
                    gridPendingVerticalTargetIndexRef[0] = -1
                    val target = current + 1
                    val generation = ++gridNavigationGenerationRef[0]
                    gridRequestedFocusIndexRef[0] = target
                    gridNavigationJobRef[0]?.cancel()
                    gridNavigationJobRef[0] = scope.launch {
                        navigateRight(
                            targetIndex = target,
                            columns = columns,
                            topInsetPx = gridSettledRowTopInsetPx,
                            generationRef = gridNavigationGenerationRef,
                            generation = generation,
                            entries = entries,
                            byKey = entryRequestersByKey,
                            fallback = entryFocusRequester,
                            byIndex = entryRequesters,
                            gridState = gridState,
                        )
                    }
                }
                // Consumed even at the end of the row so focus stays in the grid
                true
            }
            // Down moves one full row. With size 12, columns 5 and current 8, the target 13 is out
            // of range, so false is returned and the event stays unconsumed.
            Key.DirectionDown -> {
                val current = gridRequestedFocusIndexRef[0].takeIf { it in entries.indices } ?: idx
                val target = current + columns
                if (target < entries.size) {
                    val generation = ++gridNavigationGenerationRef[0]
                    gridRequestedFocusIndexRef[0] = target
                    // Vertical moves record their target as the pending vertical index, whereas
                    // horizontal moves clear it.
                    gridPendingVerticalTargetIndexRef[0] = target
                    gridNavigationJobRef[0]?.cancel()
                    gridNavigationJobRef[0] = scope.launch {
                        navigateDown(
                            targetIndex = target,
                            columns = columns,
                            topInsetPx = gridSettledRowTopInsetPx,
                            generationRef = gridNavigationGenerationRef,
                            generation = generation,
                            gridState = gridState,
                            entries = entries,
                            byKey = entryRequestersByKey,
                            fallback = entryFocusRequester,
                            byIndex = entryRequesters,
                        )
                    }
                    true
                } else false
            }
            Key.DirectionUp -> {
                val current = gridRequestedFocusIndexRef[0].takeIf { it in entries.indices } ?: idx
                if (current >= columns) {
                    val target = current - columns
                    val generation = ++gridNavigationGenerationRef[0]
                    gridRequestedFocusIndexRef[0] = target
                    gridPendingVerticalTargetIndexRef[0] = target
                    gridNavigationJobRef[0]?.cancel()
                    gridNavigationJobRef[0] = scope.launch {
                        // The row is scrolled by its first index. For example, target 8 with
                        // columns 5 gives rowIndex 5. Rows after the first use a negative offset
                        // of the top inset, which places the row lower in the viewport by that
                        // many pixels. Row 0 uses 0.
                        val rowIndex = (target / columns) * columns
                        val offset = if (rowIndex > 0) -gridSettledRowTopInsetPx else 0
                        // Scroll and focus failures are swallowed by runCatching, so the sequence
                        // continues to its next generation check.
                        runCatching { gridState.scrollToItem(rowIndex, offset) }
                        // The generation is rechecked after every suspending step, so a newer
                        // press ends this sequence early.
                        if (gridNavigationGenerationRef[0] != generation) return@launch
                        runCatching {
                            requesterFor(entries, entryRequestersByKey, entryFocusRequester,
                                entryRequesters, target).requestFocus()
                        }
                        if (gridNavigationGenerationRef[0] != generation) return@launch
                        // Wait one frame so the layout settles before scrolling again
                        withFrameNanos { }
                        if (gridNavigationGenerationRef[0] != generation) return@launch
                        // The same row and offset are applied again after focus has been requested
                        // and a frame has passed.
                        runCatching { gridState.scrollToItem(rowIndex, offset) }
                    }
                    true
                } else {
                    // Top row: any pending vertical target is dropped. When an up target exists,
                    // the generation is bumped and the job cancelled so that in-flight grid
                    // navigation stops.
                    gridPendingVerticalTargetIndexRef[0] = -1
                    if (upTarget != null) {
                        ++gridNavigationGenerationRef[0]
                        gridNavigationJobRef[0]?.cancel()
                    }
                    runCatching { upTarget?.requestFocus() }
                    // Consumed only when an up target exists, even if its requestFocus call
                    // failed. With no up target, the event stays unconsumed.
                    upTarget != null
                }
            }
            else -> false
        }
    }
}
