/*
 * Turns a channel row into what the list draws and draws it, with the focus and hover logic around
 * it. buildXtreamRenderRow merges the row model with the now/next EPG cache into an
 * XtreamRowRenderModel, which XtreamStreamListRow then paints. The lambda from
 * streamRowHoverHandler writes the shared focusedItemIndexState, cancels and replaces the job in
 * deferredHoverJobState, and reads lastKeyDownMsState to decide whether to wait.
 * rowFocusedPredicate reads the same focused index, so both must share one MutableState for the
 * highlight and the hover to agree.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** With the single scroll motor the list, not the row, holds the focus: a row is focused when its index is the focused one. */
internal fun rowFocusedPredicate(useSingleScrollMotor: Boolean, index: Int, focusedItemIndexState: MutableState<Int>): Boolean =
    useSingleScrollMotor && focusedItemIndexState.value == index

/** The row as drawn: the current programme (from the now/next cache) as subtitle with its progress, replay from the stream. */
internal fun buildXtreamRenderRow(item: XtreamRowUiModel, epgCache: EpgNowNextCache, epgNowMs: Long, isRadio: Boolean): XtreamRowRenderModel {
    // A snapshot is used only while its programme is still running. A nowEndMs of 0 counts as no
    // known end, so it is kept. For example, with epgNowMs 1000 and nowEndMs 900 the snapshot is
    // dropped and the row's own subtitle is shown. Radio rows never consult the cache.
    val snapshot = if (isRadio) null else epgCache.get(item.stream.id)?.takeIf { it.nowEndMs == 0L || it.nowEndMs > epgNowMs }
    // Blank subtitles and progress of 0 or less become null, so the row then draws no subtitle
    // line or no bar. Every style override is null here, and replay is null for radio, which hides
    // its label.
    return XtreamRowRenderModel(
        row = item,
        subtitle = snapshot?.nowTitle ?: item.subtitle.ifBlank { null },
        epgProgress = snapshot?.nowProgress ?: item.epgProgress.takeIf { it > 0f },
        titleColorOverride = null,
        titleFontWeightOverride = null,
        titleFontStyleOverride = null,
        titleFontSizeOverride = null,
        subtitleColorOverride = null,
        replayAvailable = if (isRadio) null else item.stream.hasCatchup,
        replayDays = item.stream.catchupDays,
    )
}

/**
 * Focus of row [index]: records it as the focused row, then hands the stream to the hover callback
 * (mini EPG, preview). While keys arrive fast (a held arrow) the hover waits for the list to settle.
 */
internal fun streamRowHoverHandler(
    title: String,
    streams: List<XtreamStream>,
    streamListState: LazyListState,
    selectedStreamId: Int?,
    index: Int,
    useSingleScrollMotor: Boolean,
    focusedItemIndexState: MutableState<Int>,
    coroutineScope: CoroutineScope,
    latestOnHoverState: State<((XtreamStream) -> Unit)?>,
    deferredHoverJobState: MutableState<Job?>,
    lastKeyDownMsState: MutableState<Long>,
): (XtreamStream) -> Unit = { stream ->
    focusedItemIndexState.value = index
    deferredHoverJobState.value?.cancel()
    val sinceKeyMs = System.currentTimeMillis() - lastKeyDownMsState.value
    deferredHoverJobState.value = coroutineScope.launch {
        // The wait is measured from the last key press. If a key came 100 ms ago, the hover waits
        // the full 250 ms. Because each call cancels the previous job, only the row still focused
        // after a burst of keys reaches the callback.
        if (sinceKeyMs < HOVER_SETTLE_MS) delay(HOVER_SETTLE_MS)
        // The callback is read from State when the job runs, so the newest callback is used even
        // if this lambda was built earlier.
        latestOnHoverState.value?.invoke(stream)
    }
}

private const val HOVER_SETTLE_MS = 250L

/**
 * One channel of the list: number and name, the current programme with its progress, favourite and
 * group marks, replay. OK plays, a long OK opens the channel's options, Right hands it to [onRight].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun XtreamStreamListRow(
    index: Int,
    renderRow: XtreamRowRenderModel,
    selectedStreamId: Int?,
    selectedStreamExists: Boolean,
    streamFocusRequester: FocusRequester,
    itemFocusRequester: FocusRequester?,
    focusEnabled: Boolean,
    useSingleScrollMotor: Boolean,
    animationsEnabled: Boolean,
    compact: Boolean,
    dimmed: Boolean,
    nativeFocus: Boolean,
    focusedOverride: Boolean?,
    onHover: (XtreamStream) -> Unit,
    onRight: (XtreamStream) -> Unit,
    onLongPress: (XtreamStream) -> Unit,
    onPlay: (XtreamStream) -> Unit,
) {
    val row = renderRow.row
    val stream = row.stream
    // Tracks the row's own focus. It is needed to tell a new focus apart from a repeated focus
    // event.
    var focused by remember { mutableStateOf(false) }
    // When focusedOverride is non-null, it decides the highlight instead of the row's own focus.
    val shownFocused = focusedOverride ?: focused
    val selected = stream.id == selectedStreamId
    // The list's requester lands on the selected row, or on the first one when the selection is not listed.
    val listRequester = if ((selectedStreamExists && selected) || (!selectedStreamExists && index == 0)) streamFocusRequester else null
    var modifier = Modifier.fillMaxWidth()
    if (listRequester != null) modifier = modifier.focusRequester(listRequester)
    // The per-item requester is attached only in native focus mode. It can sit on the same row as
    // the list requester.
    if (nativeFocus && itemFocusRequester != null) modifier = modifier.focusRequester(itemFocusRequester)
    Box(
        modifier = modifier
            .onFocusChanged {
                // onHover fires only on the change from unfocused to focused, so repeated focus
                // events on the same row do not restart the hover.
                if (it.isFocused && !focused) onHover(stream)
                focused = it.isFocused
            }
            .onKeyEvent { e ->
                if (e.key == Key.DirectionRight) {
                    // Right is consumed on key down and key up alike, so focus never moves right
                    // from the row. onRight fires once, on release.
                    if (e.type == KeyEventType.KeyUp) onRight(stream)
                    true
                } else false
            }
            .background(
                when {
                    // The focus colour is checked first, so a focused row that is also selected
                    // shows the focus colour.
                    shownFocused -> Color(0xFF3D7BFF)
                    selected -> Color(0xFF243056)
                    else -> Color.Transparent
                },
                RoundedCornerShape(8.dp)
            )
            .combinedClickable(enabled = focusEnabled, onLongClick = { onLongPress(stream) }, onClick = { onPlay(stream) })
            .padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 7.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The number shown is 1-based: index 0 shows "1".
                Text("${index + 1}", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                // The title drops to half opacity when the row is dimmed or hidden, unless an
                // override colour is set. Its weight with fill = false lets the title shrink and
                // end in an ellipsis, which leaves room for the marks after it.
                Text(
                    row.displayTitle,
                    color = renderRow.titleColorOverride ?: Color.White.copy(alpha = if (dimmed || row.isHidden) 0.5f else 1f),
                    fontSize = renderRow.titleFontSizeOverride ?: 15.sp,
                    fontWeight = renderRow.titleFontWeightOverride,
                    fontStyle = renderRow.titleFontStyleOverride,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (row.isFavorite) Text("★", color = Color(0xFFFFC940), fontSize = 13.sp)
                row.favoriteGroupIcons.forEach { Text(it, color = Color(0xFFFF4D6A), fontSize = 12.sp) }
                if (row.isParentalProtected) Text("🔒", fontSize = 12.sp)
                // Shown only when replay is true. False and null (radio) both hide it.
                if (renderRow.replayAvailable == true) Text("Replay", color = Color(0xFF8EA1C4), fontSize = 11.sp)
            }
            renderRow.subtitle?.let {
                Text(it, color = renderRow.subtitleColorOverride ?: Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The bar appears only when there is a progress value. The track is full width, and
            // the coloured fill covers that fraction of it.
            renderRow.epgProgress?.let { p ->
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.15f))) {
                    // Progress is clamped to 0..1: a value of 1.3 draws a full bar, and a negative
                    // value draws none.
                    Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(3.dp).background(Color(0xFFFF4D6A)))
                }
            }
        }
    }
}
