/*
 * Emits one poster of an indexed lazy row and wires up its focus, click and movement callbacks.
 * For a given index it takes the preview and an optional focus requester, then builds or reuses
 * MovePosterFocusLeft/Right, PosterFocusGained, PosterClicked and PosterFocusLost through
 * remembered slots. Each of these is rebuilt only when something it captures reports a change.
 * Index zero and the last index get AlwaysTrueAtStart and AlwaysTrueAtEnd instead of real move
 * handlers. Every handler shares lastFocusedIndex, rowState and scope with the other items, and
 * all of them end up as arguments to StartupPosterCard.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * items supplies the preview for each index, itemsInlined only decides which index counts as last,
 * and itemFocusRequesters is looked up by the same index; the three lists are read independently,
 * so their sizes may differ.
 */
class PosterItemContent(private val items: List<StartupPosterPreview>, private val itemFocusRequesters: List<FocusRequester>, private val lastFocusedIndex: MutableState<Int>, private val scope: CoroutineScope, private val rowState: LazyListState, private val itemsInlined: List<StartupPosterPreview>, private val posterType: StartupPosterType, private val onRowFocused: () -> Unit, private val onPosterFocusChange: (StartupPosterClick, Boolean) -> Unit, private val onPosterClick: (StartupPosterClick) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * changed carries the caller's change bits for item and index. The body either skips to the
     * group end or emits the card again, with handlers that capture this index.
     */
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
                                            sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
                                            // Bits 0-1 track the item scope and bits 4-5 the index; skip when neither changed
                                            var dirty = changed
                                            // When the caller left both item bits clear, the
                                            // composer is asked directly: 0b0100 records that item
                                            // differs from the previous pass, and 0b0010 that it
                                            // is the same.
                                            if ((changed and 0b0110) == 0) dirty = dirty or if (composer.changed(item)) 0b0100 else 0b0010
                                            // The same check for index on its own two bits. For
                                            // example, if index is still 3 from the last pass,
                                            // dirty gains 0b00010000.
                                            if ((changed and 0b00110000) == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
                                            // Parses as ((dirty and 0b10010011) xor 0b10010010) ==
                                            // 0, so skipping needs item and index reported
                                            // unchanged, bit 0b10000000 set and bit 0 clear. For
                                            // example, changed = 0 with both unchanged gives dirty
                                            // = 0b00010010; the xor leaves 0b10000000, so the body
                                            // runs.
                                            if (dirty and 0b1001_0011 xor 0b1001_0010 == 0 && composer.skipping) {
                                                // Skipping keeps everything emitted and remembered
                                                // on the previous pass, so the card and its handlers
                                                // stay as they were.
                                                composer.skipToGroupEnd()
                                            } else {
                                                // Tracing starts only while a trace is active, and
                                                // the end call below checks the same flag, so the
                                                // start and end events stay paired on this path.
                                                if (isTraceInProgress()) {
                                                    traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
                                                }
                                                // items[index] throws if index lies beyond items,
                                                // before any group is opened.
                                                val preview = items[index]
                                                // Every remembered slot below sits inside this
                                                // group, which stays open until after the card is
                                                // emitted.
                                                composer.startReplaceGroup(-760795190)
                                                // getOrNull yields null when there are fewer
                                                // requesters than items; for example, 3 requesters
                                                // and index 5 give the card a null requester.
                                                val focusRequester = itemFocusRequesters.getOrNull(index)
                                                        val movePosterFocusLeft: Function0<Boolean>
                                                        // Only indices above zero get a real left handler.
                                                        // Each branch opens its own group, so a remembered
                                                        // AlwaysTrueAtStart and a remembered
                                                        // MovePosterFocusLeft never occupy the same slot.
                                                        if (index > 0) {
                                                            composer.startReplaceGroup(-759974032)
                                                            // Each composer.changed call reads and writes the
                                                            // next slot in turn. The number and order of these
                                                            // calls must therefore stay the same every time this
                                                            // branch runs, or later slots would be compared
                                                            // against the wrong values.
                                                            val lastFocusedChanged = composer.changed(lastFocusedIndex)
                                                            // This is true when dirty already marks index as
                                                            // changed (0b00100000), or when the bits are
                                                            // inconclusive and composer.changed(index) reports a
                                                            // change. Otherwise it falls back to the
                                                            // lastFocusedIndex result. For example, dirty
                                                            // holding 0b00010000 gives (0x10 xor 0x30) = 0x20,
                                                            // which is not above 0x20, so only
                                                            // lastFocusedChanged decides.
                                                            val indexChanged = if ((dirty and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(index)) || (dirty and 0b00110000 == 0b00100000)) true else lastFocusedChanged
                                                            val requestersChanged = composer.changedInstance(itemFocusRequesters)
                                                            // Booleans are combined with infix or, which
                                                            // evaluates both sides. Every changed call therefore
                                                            // runs even after an earlier one returned true,
                                                            // keeping the slot order intact.
                                                            val changedWithRequesters = indexChanged or requestersChanged
                                                            val scopeChanged = composer.changedInstance(scope)
                                                            val changedWithScope = changedWithRequesters or scopeChanged
                                                            val rowStateChanged = composer.changed(rowState)
                                                            val changedWithRowState = changedWithScope or rowStateChanged
                                                            val invalid = changedWithRowState
                                                            var remembered = composer.rememberedValue()
                                                            // A new handler is built when any captured input
                                                            // changed or the slot is still empty on first
                                                            // composition; otherwise the remembered instance is
                                                            // reused.
                                                            if (invalid || remembered === Composer.Empty) {
                                                                val created = MovePosterFocusLeft(index, lastFocusedIndex, itemFocusRequesters, scope, rowState)
                                                                composer.updateRememberedValue(created)
                                                                remembered = created
                                                            }
                                                            movePosterFocusLeft = remembered as Function0<Boolean>
                                                            composer.endReplaceGroup()
                                                        } else {
                                                            composer.startReplaceGroup(-759857472)
                                                            var remembered = composer.rememberedValue()
                                                            // AlwaysTrueAtStart captures nothing, so it is
                                                            // stored once and no inputs are checked.
                                                            if (remembered === Composer.Empty) {
                                                                val created = AlwaysTrueAtStart
                                                                composer.updateRememberedValue(created)
                                                                remembered = created
                                                            }
                                                            movePosterFocusLeft = remembered as Function0<Boolean>
                                                            composer.endReplaceGroup()
                                                        }
                                                        val onFocusLeft = movePosterFocusLeft
                                                        val movePosterFocusRight: Function0<Boolean>
                                                        // lastIndex is size - 1, so with five items index 4
                                                        // takes the AlwaysTrueAtEnd branch. On an empty
                                                        // itemsInlined, lastIndex is -1 and every index
                                                        // does.
                                                        if (index < itemsInlined.lastIndex) {
                                                            composer.startReplaceGroup(-759766735)
                                                            val lastFocusedChanged = composer.changed(lastFocusedIndex)
                                                            // This is the same index test as on the left branch,
                                                            // again preceded by the lastFocusedIndex check so
                                                            // the slots line up.
                                                            val indexChanged = if ((dirty and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(index)) || (dirty and 0b00110000 == 0b00100000)) true else lastFocusedChanged
                                                            val requestersChanged = composer.changedInstance(itemFocusRequesters)
                                                            val changedWithRequesters = indexChanged or requestersChanged
                                                            val scopeChanged = composer.changedInstance(scope)
                                                            val changedWithScope = changedWithRequesters or scopeChanged
                                                            val rowStateChanged = composer.changed(rowState)
                                                            val changedWithRowState = changedWithScope or rowStateChanged
                                                            val invalid = changedWithRowState
                                                            var remembered = composer.rememberedValue()
                                                            // Rebuilt under the same rule as the left handler:
                                                            // any captured input changed, or the slot is new.
                                                            if (invalid || remembered === Composer.Empty) {
                                                                val created = MovePosterFocusRight(index, lastFocusedIndex, itemFocusRequesters, scope, rowState)
                                                                composer.updateRememberedValue(created)
                                                                remembered = created
                                                            }
                                                            movePosterFocusRight = remembered as Function0<Boolean>
                                                            composer.endReplaceGroup()
                                                        } else {
                                                            composer.startReplaceGroup(-759651136)
                                                            var remembered = composer.rememberedValue()
                                                            // AlwaysTrueAtEnd also captures nothing, so it is
                                                            // remembered once with no change checks.
                                                            if (remembered === Composer.Empty) {
                                                                val created = AlwaysTrueAtEnd
                                                                composer.updateRememberedValue(created)
                                                                remembered = created
                                                            }
                                                            movePosterFocusRight = remembered as Function0<Boolean>
                                                            composer.endReplaceGroup()
                                                        }
                                                            val cardPreview = preview
                                                            val cardPosterType = posterType
                                                            // The focus-gained handler captures index,
                                                            // lastFocusedIndex, both callbacks, posterType,
                                                            // preview, rowState and scope. The change checks
                                                            // cover each of these, in a fixed order, so a change
                                                            // in any one of them rebuilds the handler.
                                                            val lastFocusedChanged = composer.changed(lastFocusedIndex)
                                                            val indexChanged = if ((dirty and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(index)) || (dirty and 0b00110000 == 0b00100000)) true else lastFocusedChanged
                                                            val rowFocusedChanged = composer.changed(onRowFocused)
                                                            val changedWithRowFocused = indexChanged or rowFocusedChanged
                                                            val focusChangeChanged = composer.changed(onPosterFocusChange)
                                                            val changedWithFocusChange = changedWithRowFocused or focusChangeChanged
                                                            val posterTypeChanged = composer.changed(posterType)
                                                            val changedWithPosterType = changedWithFocusChange or posterTypeChanged
                                                            val previewChanged = composer.changed(preview)
                                                            val changedWithPreview = changedWithPosterType or previewChanged
                                                            val rowStateChanged = composer.changed(rowState)
                                                            val changedWithRowState = changedWithPreview or rowStateChanged
                                                            val scopeChanged = composer.changedInstance(scope)
                                                            val changedWithScope = changedWithRowState or scopeChanged
                                                            val focusGainedInvalid = changedWithScope
                                                            var focusGainedRemembered = composer.rememberedValue()
                                                            // This slot follows the right-handler group, so it
                                                            // is read after that group closes, whichever branch
                                                            // ran.
                                                            if (focusGainedInvalid || focusGainedRemembered === Composer.Empty) {
                                                                val created = PosterFocusGained(index, onRowFocused, onPosterFocusChange, posterType, preview, rowState, scope, lastFocusedIndex)
                                                                composer.updateRememberedValue(created)
                                                                focusGainedRemembered = created
                                                            }
                                                            val onFocusGained = focusGainedRemembered as Function0<Unit>
                                                            // The click handler does not capture rowState or
                                                            // scope, so only its own six inputs are checked. As
                                                            // above, infix or keeps every changed call running.
                                                            val clickedInvalid = composer.changed(lastFocusedIndex) or
                                                                    ((dirty and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(index)) || (dirty and 0b00110000 == 0b00100000)) or
                                                                    composer.changed(onRowFocused) or
                                                                    composer.changed(onPosterClick) or
                                                                    composer.changed(posterType) or
                                                                    composer.changed(preview)
                                                            var clickedRemembered = composer.rememberedValue()
                                                            // If nothing changed, the remembered PosterClicked
                                                            // is reused, along with the index and preview it
                                                            // captured on an earlier pass.
                                                            if (clickedInvalid || clickedRemembered === Composer.Empty) {
                                                                val created = PosterClicked(index, onRowFocused, onPosterClick, posterType, preview, lastFocusedIndex)
                                                                composer.updateRememberedValue(created)
                                                                clickedRemembered = created
                                                            }
                                                            val onClick = clickedRemembered as Function0<Unit>
                                                            // The focus-lost handler captures only the callback,
                                                            // the type and the preview, so a new index, rowState
                                                            // or scope alone reuses the existing instance.
                                                            val focusLostInvalid = composer.changed(onPosterFocusChange) or
                                                                    composer.changed(posterType) or
                                                                    composer.changed(preview)
                                                            var focusLostRemembered = composer.rememberedValue()
                                                            // The instance is created the first time the slot is
                                                            // empty or when one of its three inputs changes.
                                                            if (focusLostInvalid || focusLostRemembered === Composer.Empty) {
                                                                val created = PosterFocusLost(onPosterFocusChange, posterType, preview)
                                                                composer.updateRememberedValue(created)
                                                                focusLostRemembered = created
                                                            }
                                                            val onFocusLost = focusLostRemembered as Function0<Unit>
                                                            val cardFocusRequester = focusRequester
                                                            val cardOnFocusLeft = onFocusLeft
                                                            val cardOnFocusRight = movePosterFocusRight
                                                            // The card receives only the handlers and the
                                                            // requester. The index reaches it only through the
                                                            // values those handlers captured.
                                                            StartupPosterCard(cardPreview, cardPosterType, onFocusGained, onClick, cardFocusRequester, cardOnFocusLeft, cardOnFocusRight, onFocusLost, composer, 0, 0)
                                                // Closes the group opened after reading the preview.
                                                // It must pair with that start on the non-skipping
                                                // path, or the composer's group nesting would break.
                                                composer.endReplaceGroup()
                                                // This ends the trace event only when one was
                                                // started above, checked against the same flag.
                                                if (isTraceInProgress()) {
                                                    traceEventEnd()
                                                }
                                            }
    }
}
