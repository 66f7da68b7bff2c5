/*
 * Draws one group row of a poster-grid sidebar and ties its focus, key and click handling to state
 * owned by the caller. An instance holds the shared lists, maps, focus requesters and mutable
 * states, and invoke is composed once per lazy-list index. Each call emits an optional separator,
 * a focusable row (chevron, small badge, label, optional lock icon), another optional separator
 * and a spacer. Focusing a row marks it hovered and starts a details load for the group's first
 * preview entry through a job slot shared by all rows. DPAD up/down track key-repeat timestamps,
 * left defers to the caller, right or a click selects the group, and a held center/enter press
 * fires the long-press callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One sidebar group row of the poster grid browser, rendered for each item of the group list.
 */
internal class PosterGridGroupItem(
    private val items: List<String>,
    private val groupSeparatorsBefore: Set<Int>,
    private val groupSeparatorsAfter: Set<Int>,
    private val groups: List<String>,
    private val hoveredGroupIndex: MutableState<Int>,
    private val groupFocusRequester: FocusRequester,
    private val detailsLoadJobRef: Array<Job?>,
    private val groupPreviews: Map<String, List<PosterGridEntry>>,
    private val scope: CoroutineScope,
    private val latestOnFocusedLoadDetailsState: State<((PosterGridEntry) -> Unit)?>,
    private val onSearch: (() -> Unit)?,
    private val headerToggleLabel: String?,
    private val onHeaderToggle: ((Boolean) -> Unit)?,
    private val selectGroupOnRight: Boolean,
    private val forceFirstEntryFocusOnGroupSelect: Boolean,
    private val restoreFocusNonce: Int,
    private val groupStableKeys: List<String>,
    private val gridState: LazyGridState,
    private val entryFocusRequester: FocusRequester,
    private val onSelectGroup: (Int) -> Unit,
    private val onSidebarExitLeft: (() -> Boolean)?,
    private val onGroupLongPress: ((Int, String) -> Boolean)?,
    private val focusedEntry: MutableState<PosterGridEntry?>,
    private val sidebarRepeatInitialDownAt: MutableLongState,
    private val sidebarRepeatLastMoveAt: MutableLongState,
    private val sidebarSearchButtonRequester: FocusRequester,
    private val sidebarHeaderToggleRequester: FocusRequester,
    private val restoreNonceSuppressedByGroupSelect: MutableIntState,
    private val pendingGridFocusTargetGroupKey: MutableState<String?>,
    private val customGroupLabels: Set<String>,
    private val groupSubGroupIndexes: Set<Int>,
    private val groupCounts: Map<String, Int>,
    private val groupSecondaryLabels: Map<String, String>,
    private val lockedGroupIndexes: Set<Int>,
) {

    // Expects index to be valid for items, since items[index] throws otherwise; groups is checked
    // separately because it is indexed by the same value but may differ in size.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val groupLabel = items[index]
        // Keyed on the label so the cleaned text is recomputed only when this slot shows a
        // different group.
        val cleanLabel = remember(groupLabel) { cleanPosterSidebarLabel(groupLabel) }
        // Only the row whose index equals the shared hovered index counts as hovered, so it can
        // stay highlighted after focus leaves the sidebar.
        val isHovered = index == hoveredGroupIndex.value
        val hasVisibleSeparatorBefore = groupSeparatorsBefore.contains(index)
        val hasVisibleSeparatorAfter = groupSeparatorsAfter.contains(index)
        val itemShape = RoundedCornerShape(10.dp)
        // Not keyed on the label; it is kept current by onFocusChanged below and drives most
        // colour choices in the row.
        val isFocusedState = remember { mutableStateOf(false) }

        // The tinted background appears when the row is focused or hovered; it is transparent only
        // when it is neither.
        val sidebarHoverBg = if (!isFocusedState.value && !isHovered) {
            Color.Transparent
        } else {
            PosterFocusStyle.themed(Color(0xFF172341))
        }
        // Unlike the background, the accent border needs real focus, so a hovered but unfocused
        // row shows the tint without the border.
        val groupBorderColor = if (isFocusedState.value) PosterFocusStyle.current.accent else Color.Transparent
        val categoryPrefix = remember(groupLabel) { detectCategoryFlag(groupLabel) }
        // These four states are keyed on the label, so they reset when this slot is reused for
        // another group.
        val previewEntry = remember(groupLabel) { mutableStateOf<PosterGridEntry?>(null) }
        val previewRequested = remember(groupLabel) { mutableStateOf(false) }
        val longPressHandled = remember(groupLabel) { mutableStateOf(false) }
        val previewLoadJob = remember(groupLabel) { mutableStateOf<Job?>(null) }
        val hoveredIndex = hoveredGroupIndex.value
        // Negative hovered values are raised to 0 before the upper clamp on the next line.
        val clampedHoveredIndex = remember(hoveredIndex) { hoveredIndex.coerceAtLeast(0) }
        // Clamped into 0..groups.lastIndex, with an empty list treated as 0. Examples: hovered -1
        // with 5 groups gives 0, and hovered 9 gives 4. Only the row at this index attaches
        // groupFocusRequester, so the caller can focus the sidebar at the hovered row or the
        // nearest valid one.
        val safeHoveredIndex = clampedHoveredIndex.coerceAtMost(groups.lastIndex.coerceAtLeast(0))

        // Shared by the DPAD-right key and the click on the row.
        fun selectGroup() {
            // Indexes beyond groups are ignored, so nothing is selected and no shared state is
            // changed.
            if (index !in groups.indices) return
            if (forceFirstEntryFocusOnGroupSelect && restoreFocusNonce > 0) {
                // Stored only when forcing is on and the nonce is positive, so the caller can
                // match this nonce against the selection that consumed it.
                restoreNonceSuppressedByGroupSelect.intValue = restoreFocusNonce
            }
            // The stable key is trimmed, and a missing or blank key becomes null. For example, "
            // tv " gives "tv" and "  " gives null. It is written before onSelectGroup runs so the
            // caller already sees the target key.
            pendingGridFocusTargetGroupKey.value =
                groupStableKeys.getOrNull(index)?.trim()?.takeIf { key -> key.isNotBlank() }
            onSelectGroup(index)
            if (forceFirstEntryFocusOnGroupSelect) {
                // Runs in a coroutine because scrollToItem suspends. The scroll comes first so the
                // first entry is composed before focus is requested on it.
                scope.launch {
                    runCatching { gridState.scrollToItem(0) }
                    // requestFocus throws when the requester is not attached to a node, and
                    // runCatching turns that case into a silent no-op.
                    runCatching { entryFocusRequester.requestFocus() }
                }
            }
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            if (hasVisibleSeparatorBefore) {
                FavoriteBlockSeparator()
            }
            // The modifier order matters. The requester sits before focusable so it targets this
            // node, onFocusChanged is placed above focusable to observe it, and background and
            // border come before padding so they cover the padded area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (index == safeHoveredIndex) Modifier.focusRequester(groupFocusRequester) else Modifier)
                    .background(sidebarHoverBg, itemShape)
                    .border(width = 1.dp, color = groupBorderColor, shape = itemShape)
                    .onFocusChanged { state ->
                        isFocusedState.value = state.isFocused
                        if (state.isFocused) {
                            hoveredGroupIndex.value = index
                            // Null when the group has no preview list or the list is empty, and in
                            // that case no load is started.
                            val preview = groupPreviews[groupLabel]?.firstOrNull()
                            previewEntry.value = preview
                            // previewRequested stops repeated focus callbacks from relaunching the
                            // load while the row keeps focus. Losing focus clears it.
                            if (preview != null && !previewRequested.value) {
                                previewRequested.value = true
                                // detailsLoadJobRef is a one-element array used as a slot shared
                                // by every row. Cancelling the previous job there ensures only the
                                // most recently focused group's details load keeps running.
                                detailsLoadJobRef[0]?.cancel()
                                val job = scope.launch {
                                    focusedEntry.value = preview
                                    // The callback is read from State when the coroutine runs, so
                                    // the latest lambda is used even if it changed after this row
                                    // composed.
                                    latestOnFocusedLoadDetailsState.value?.invoke(preview)
                                }
                                detailsLoadJobRef[0] = job
                                previewLoadJob.value = job
                            }
                        } else {
                            // Cancelling the row's own job and clearing the flag on blur lets the
                            // next focus start a fresh load.
                            previewLoadJob.value?.cancel()
                            previewLoadJob.value = null
                            previewRequested.value = false
                        }
                    }
                    .focusable()
                    .onPreviewKeyEvent { keyEvent ->
                        when {
                            // Key release clears both repeat timestamps, so the next press starts
                            // a new repeat sequence. Returning false lets the release reach other
                            // handlers, including clickable.
                            keyEvent.type == KeyEventType.KeyUp -> {
                                sidebarRepeatInitialDownAt.longValue = 0L
                                sidebarRepeatLastMoveAt.longValue = 0L
                                false
                            }
                            // Events that are neither KeyUp nor KeyDown are passed on untouched.
                            keyEvent.type != KeyEventType.KeyDown -> false
                            keyEvent.key == Key.DirectionUp || keyEvent.key == Key.DirectionDown -> {
                                // Timestamps use uptime milliseconds. The initial value is set
                                // only on the first press of a hold, while the last-move value is
                                // updated on every down event, including repeats.
                                val now = SystemClock.uptimeMillis()
                                if (sidebarRepeatInitialDownAt.longValue == 0L) {
                                    sidebarRepeatInitialDownAt.longValue = now
                                }
                                sidebarRepeatLastMoveAt.longValue = now
                                // Moving off the row cancels its preview load, so holding the key
                                // does not leave loads running for rows that were skipped.
                                previewLoadJob.value?.cancel()
                                // Pressing up on the top row moves focus to the header toggle if
                                // it has both a label and a callback, otherwise to the search
                                // button if onSearch exists. The event is consumed only if
                                // requestFocus succeeds, so a failure falls back to default focus
                                // traversal.
                                if (keyEvent.key == Key.DirectionUp && index == 0) {
                                    when {
                                        headerToggleLabel != null && onHeaderToggle != null ->
                                            runCatching { sidebarHeaderToggleRequester.requestFocus() }.isSuccess
                                        onSearch != null ->
                                            runCatching { sidebarSearchButtonRequester.requestFocus() }.isSuccess
                                        else -> false
                                    }
                                } else {
                                    // Other up/down presses are not consumed, so default focus
                                    // search moves between rows.
                                    false
                                }
                            }
                            // A null callback counts as not consumed.
                            keyEvent.key == Key.DirectionLeft -> onSidebarExitLeft?.invoke() ?: false
                            keyEvent.key == Key.DirectionRight -> {
                                // When right-selection is off, the event passes through so focus
                                // can move right normally.
                                if (selectGroupOnRight) {
                                    selectGroup()
                                    true
                                } else {
                                    false
                                }
                            }
                            (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter) &&
                                keyEvent.nativeKeyEvent.repeatCount > 0 -> {
                                // A repeatCount above 0 means the key is being held. The callback
                                // runs until it returns true, so a false result is retried on each
                                // repeat. Every repeat is consumed either way.
                                if (!longPressHandled.value && onGroupLongPress != null) {
                                    longPressHandled.value = onGroupLongPress.invoke(index, groupLabel)
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    .clickable {
                        // The click that follows the release of a handled long press is swallowed
                        // once, and the flag is cleared so the next click selects normally.
                        if (longPressHandled.value) {
                            longPressHandled.value = false
                        } else {
                            selectGroup()
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                val badgeSpec = remember(groupLabel) { sidebarPlatformBadgeSpec(groupLabel) }
                val isCustomGroup = remember(customGroupLabels, groupLabel) { customGroupLabels.contains(groupLabel) }
                // The row is indented by 18dp if it is a listed sub-group, a custom group or a
                // platform-badged group.
                val isIndented = index in groupSubGroupIndexes || isCustomGroup || badgeSpec != null
                Row(
                    modifier = Modifier.padding(start = if (isIndented) 18.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When not hovered, a spacer of the same size stands in for the chevron so
                    // labels stay aligned across rows.
                    if (isHovered) {
                        Icon(
                            imageVector = Icons.Rounded.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.padding(end = 4.dp).size(14.dp),
                            tint = PosterFocusStyle.current.accent
                        )
                    } else {
                        Spacer(Modifier.padding(end = 4.dp).size(14.dp))
                    }
                    // Like the row background, the badge brightens when the row is focused or
                    // hovered.
                    val badgeBackground = if (!isFocusedState.value && !isHovered) {
                        Color.White.copy(alpha = 0.08f)
                    } else {
                        PosterFocusStyle.current.accent.copy(alpha = 0.24f)
                    }
                    val badgeBorder = if (!isFocusedState.value && !isHovered) {
                        Color.White.copy(alpha = 0.14f)
                    } else {
                        PosterFocusStyle.themed(Color(0xFF79B7FF)).copy(alpha = 0.72f)
                    }
                    Box(
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(16.dp)
                            .background(badgeBackground, RoundedCornerShape(4.dp))
                            .border(width = 1.dp, color = badgeBorder, shape = RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Badge content follows a fixed priority: category prefix, then platform
                        // badge, then a letter for custom groups, then a special emoji, then a
                        // plain letter. Only the first match is drawn.
                        if (categoryPrefix != null) {
                            Text(
                                text = categoryPrefix,
                                modifier = Modifier.fillMaxWidth(),
                                fontSize = if (categoryPrefix == "\uD83D\uDD1E") 7.sp else 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                lineHeight = 12.sp,
                                maxLines = 1
                            )
                        } else if (badgeSpec != null) {
                            Text(
                                text = badgeSpec.displayText,
                                modifier = Modifier.fillMaxWidth(),
                                color = badgeSpec.backgroundColor,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                lineHeight = 12.sp,
                                maxLines = 1
                            )
                        } else if (isCustomGroup) {
                            // If firstLetterBadge returns null, the badge box is drawn empty.
                            val providerLabelText = firstLetterBadge(cleanLabel)
                            if (providerLabelText != null) {
                                Text(
                                    text = providerLabelText,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color.White.copy(
                                        alpha = if (!isFocusedState.value && !isHovered) 0.78f else 0.98f
                                    ),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 12.sp,
                                    maxLines = 1
                                )
                            }
                        } else {
                            // Only reached for groups with no category prefix, no platform badge
                            // and no custom label.
                            val specialGroupEmoji = detectSpecialGroupEmoji(cleanLabel)
                            if (specialGroupEmoji != null) {
                                Text(
                                    text = specialGroupEmoji,
                                    modifier = Modifier.fillMaxWidth(),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 12.sp,
                                    maxLines = 1
                                )
                            } else {
                                // This plain letter is dimmer than the custom-group letter (alpha
                                // 0.55/0.85 instead of 0.78/0.98), which sets the two apart.
                                val originalLabel = firstLetterBadge(cleanLabel)
                                if (originalLabel != null) {
                                    Text(
                                        text = originalLabel,
                                        modifier = Modifier.fillMaxWidth(),
                                        color = Color.White.copy(
                                            alpha = if (!isFocusedState.value && !isHovered) 0.55f else 0.85f
                                        ),
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center,
                                        lineHeight = 12.sp,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                    // Null when the map has no entry for this label, and in that case no suffix is
                    // shown.
                    val groupCount = groupCounts[groupLabel]
                    // Only the playback and favourites groups show their item count.
                    val groupCountSuffix = if (
                        (cleanLabel == "Reprendre" || cleanLabel == "Déjà vu" || cleanLabel == "Favoris") &&
                        groupCount != null && groupCount > 0
                    ) {
                        " (" + groupCount + ")"
                    } else {
                        ""
                    }
                    // The secondary label is trimmed, and a missing or blank value becomes null so
                    // it adds nothing to the text.
                    val secondaryLabel = (groupSecondaryLabels[groupLabel]?.trim() ?: "").takeUnless { it.isBlank() }
                    // Example: cleanLabel "Favoris", count 3 and secondary "abc" give "Favoris (3)
                    // abc", with two spaces before the secondary part.
                    val sidebarDisplayLabelWithCountAndSecondary = if (secondaryLabel != null) {
                        cleanLabel + groupCountSuffix + "  " + secondaryLabel
                    } else {
                        cleanLabel + groupCountSuffix
                    }
                    val groupItemTextColor = if (!isFocusedState.value && !isHovered) {
                        PosterFocusStyle.current.textPale
                    } else {
                        Color.White
                    }
                    // Bold depends only on hover, not focus, so the hovered row stays bold even
                    // when focus is elsewhere.
                    val groupItemFontWeight = if (isHovered) FontWeight.SemiBold else FontWeight.Normal
                    // Clipping replaces the ellipsis only while the marquee runs, so scrolling
                    // text is not cut off with dots.
                    val clipForMarquee = if (isFocusedState.value) LocalUiAnimationsEnabled.current else false
                    val titleOverflow = if (clipForMarquee) TextOverflow.Clip else TextOverflow.Ellipsis
                    // The marquee needs both focus and the animations flag, which matches the clip
                    // condition above.
                    val showMarquee = if (isFocusedState.value) LocalUiAnimationsEnabled.current else false
                    // weight(1f) lets the label take the leftover Row width, which keeps the lock
                    // icon at the far end.
                    Text(
                        text = sidebarDisplayLabelWithCountAndSecondary,
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                if (showMarquee) {
                                    // Int.MAX_VALUE iterations keep the text scrolling for as long
                                    // as the row stays focused, and Immediately starts it without
                                    // waiting.
                                    Modifier.basicMarquee(
                                        iterations = Int.MAX_VALUE,
                                        animationMode = MarqueeAnimationMode.Immediately
                                    )
                                } else {
                                    Modifier
                                }
                            ),
                        color = groupItemTextColor,
                        fontSize = 13.sp,
                        fontWeight = groupItemFontWeight,
                        overflow = titleOverflow,
                        softWrap = false,
                        maxLines = 1
                    )
                    // The lock icon follows membership in lockedGroupIndexes only; it does not
                    // change key or click handling.
                    if (index in lockedGroupIndexes) {
                        Icon(
                            imageVector = Icons.Rounded.Lock,
                            contentDescription = null,
                            modifier = Modifier.padding(start = 4.dp).size(14.dp),
                            tint = Color(0xFFFFD166)
                        )
                    }
                }
            }
            // A separator can appear both before and after the same row if its index is in both
            // sets.
            if (hasVisibleSeparatorAfter) {
                FavoriteBlockSeparator()
            }
        }
        // This spacer sits outside the Column, so every item gets a 3dp gap below its separators
        // as well.
        Spacer(modifier = Modifier.height(3.dp))
    }
}
