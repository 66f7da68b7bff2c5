/*
 * Draws one entry of an indexed lazy guide list: it takes the row at the given index, decides
 * whether it is selected and whether it gets the initial focus requester, and renders it with
 * TvGlobalGuideRow. The select and open callbacks are kept in the composer's remembered slots and
 * rebuilt only when their inputs change, so the row gets the same objects across recompositions.
 * The body is skipped when scope and index are reported unchanged and the composer allows
 * skipping.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.Lambda

class ItemsIndexedItemLambda(
    private val items: List<Any?>,
    private val initialIndex: Int,
    private val initialFocusRequester: FocusRequester?,
    private val selectedIndexState: MutableState<Int>,
    private val onOpenChannel: (XtreamStream) -> Unit
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    var dirty: Int = changed
    sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
    // When the caller's flags hold nothing under mask 6, the composer is asked about scope and 4
    // (changed) or 2 (unchanged) is recorded; index uses mask 48 with 32 or 16 the same way.
    if (changed and 6 == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    if (changed and 48 == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The body is skipped only if dirty masked by 147 equals 146, meaning bits 128, 16 and 2 set
    // and bit 1 clear, and the composer is skipping.
    if (dirty and 147 != 146 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      val row: GlobalTvGuideRowUi = this@ItemsIndexedItemLambda.items.get(index) as GlobalTvGuideRowUi
      composer.startReplaceGroup(841527141)
      val selected: Boolean = index == this@ItemsIndexedItemLambda.selectedIndexState.value
      // Only the row at initialIndex receives the requester; every other row gets null.
      val requester: FocusRequester? =
          if (index == this@ItemsIndexedItemLambda.initialIndex) this@ItemsIndexedItemLambda.initialFocusRequester else null
      // The select action is rebuilt when the selection state or the item index changes
      val selectInvalid: Boolean = composer.changed(this@ItemsIndexedItemLambda.selectedIndexState) or
          (((dirty and 112) xor 48) > 32 && composer.changed(index) || (dirty and 48) == 32)
      // rememberedValue reads the next slot in turn, so this read and the one for onOpen must keep
      // their order.
      var onSelect: Any? = composer.rememberedValue()
      if (selectInvalid || onSelect === Composer.Empty) {
        onSelect = TvGlobalGuideSelectRowAction(index, this@ItemsIndexedItemLambda.selectedIndexState)
        composer.updateRememberedValue(onSelect)
      }
      // A new open action is built when the callback or the row object changes, so it never opens
      // an outdated channel.
      val openInvalid: Boolean = composer.changed(this@ItemsIndexedItemLambda.onOpenChannel) or composer.changed(row)
      var onOpen: Any? = composer.rememberedValue()
      if (openInvalid || onOpen === Composer.Empty) {
        onOpen = TvGlobalGuideOpenChannelAction(
            onOpenChannel = this@ItemsIndexedItemLambda.onOpenChannel,
            row = row)
        composer.updateRememberedValue(onOpen)
      }
      TvGlobalGuideRow(
          index,
          row,
          selected,
          requester,
          onSelect as () -> Unit,
          onOpen as () -> Unit,
          composer,
          ((dirty and 126) shr 3) and 14,
          0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the previous output for this item.
      composer.skipToGroupEnd()
    }
  }
}
