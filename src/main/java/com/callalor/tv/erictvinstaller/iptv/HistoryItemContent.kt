/*
 * Renders one search-history entry as a focusable, clickable pill that works with a TV remote or
 * with touch. The caller invokes it once for each index of a lazy list. Each call reads the entry,
 * chooses colors from focus and from whether the entry is in the shared selection list, and sends
 * activation to one of three actions. AI mode comes first and submits the term; otherwise delete
 * mode toggles the term in the shared selection; otherwise the history click callback runs. Both
 * MutableState holders belong to the caller, so any change made here recomposes every other reader
 * of them.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only callbacks and the two shared state holders; the one piece of per-entry state is the
 * focus flag remembered inside invoke.
 */
private class HistoryItemContent(
    private val items: List<String>,
    private val firstHistoryFocus: FocusRequester,
    private val onHistoryClick: (String) -> Unit,
    private val aiModeActive: Boolean,
    private val onAiSubmit: (String) -> Unit,
    private val selectedHistoryTermsDelegate: MutableState<List<String>>,
    private val historyDeleteModeDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside the bounds of items, or this lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // The focus flag is remembered at this composition position so it survives recomposition;
        // it drives the fill, the border width, the icon tint and the text weight.
        val focused = remember { mutableStateOf(false) }
        val selectedTerms = selectedHistoryTermsDelegate.value
        // Matching ignores case, so a selected "News" also marks an entry "news".
        val isSelectedForDeletion = selectedTerms.any { it.equals(item, ignoreCase = true) }
        val backgroundColor = when {
            // Selection outranks focus for the fill: a selected entry stays red and only becomes
            // more opaque when focused (0.96 against 0.74).
            isSelectedForDeletion -> Color(0xFFE23B4A).copy(alpha = if (focused.value) 0.96f else 0.74f)
            focused.value -> PosterFocusStyle.current.accent
            else -> PosterFocusStyle.themed(Color(0xFF10182B))
        }
        val borderColor = when {
            // For the border, focus outranks selection, so the focus outline still shows on a
            // selected entry.
            focused.value -> PosterFocusStyle.current.focusedBorder
            isSelectedForDeletion -> Color(0xFFFFADB6).copy(alpha = 0.85f)
            else -> PosterFocusStyle.themed(Color(0xFF2E3D5C)).copy(alpha = 0.75f)
        }
        // Only the first entry carries the requester, which lets the caller move focus straight to
        // the top of the list.
        val baseModifier = if (index == 0) {
            Modifier.focusRequester(firstHistoryFocus)
        } else {
            Modifier
        }
        val clickAndFocusModifier = baseModifier
            .onFocusChanged { state -> focused.value = state.isFocused || state.hasFocus }
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                // Key down of Enter (66) or D-pad center (23) activates the entry
                if (keyEvent.nativeKeyEvent.action == 0) {
                    when (keyEvent.nativeKeyEvent.keyCode) {
                        66, 23 -> {
                            if (aiModeActive) {
                                onAiSubmit.invoke(item)
                            } else if (historyDeleteModeDelegate.value) {
                                val currentSelected = selectedHistoryTermsDelegate.value
                                // This is a toggle. If the term is present in any letter case,
                                // every matching copy is removed; otherwise the term is appended.
                                // A new list is assigned rather than the old one mutated, so the
                                // state change is observed.
                                selectedHistoryTermsDelegate.value =
                                    if (currentSelected.any { it.equals(item, ignoreCase = true) }) {
                                        currentSelected.filterNot { it.equals(item, ignoreCase = true) }
                                    } else {
                                        currentSelected + item
                                    }
                            } else {
                                onHistoryClick.invoke(item)
                            }
                            // Returning true consumes the key-down so it does not travel further.
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
        // Pointer and touch activation repeats the same three-way branch as the key handler, so
        // any change to one must be made to the other.
        val clickModifier = clickAndFocusModifier
            .clickable {
                if (aiModeActive) {
                    onAiSubmit.invoke(item)
                } else if (historyDeleteModeDelegate.value) {
                    val currentSelected = selectedHistoryTermsDelegate.value
                    selectedHistoryTermsDelegate.value =
                        if (currentSelected.any { it.equals(item, ignoreCase = true) }) {
                            currentSelected.filterNot { it.equals(item, ignoreCase = true) }
                        } else {
                            currentSelected + item
                        }
                } else {
                    onHistoryClick.invoke(item)
                }
            }
            .height(42.dp)
            .widthIn(min = 118.dp, max = 236.dp)
        Box(
            modifier = clickModifier
                .background(backgroundColor, RoundedCornerShape(12.dp))
                .border(
                    width = if (focused.value) PosterFocusStyle.current.borderWidth else 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (historyDeleteModeDelegate.value) {
                        Icons.Rounded.Delete
                    } else {
                        Icons.Rounded.Search
                    },
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White.copy(
                        alpha = if (focused.value || isSelectedForDeletion) 0.95f else 0.58f
                    )
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text the row width left after the icon and the 8 dp spacer,
                // on a single ellipsized line.
                Text(
                    text = item,
                    modifier = Modifier.weight(1f),
                    color = Color.White.copy(alpha = if (focused.value) 0.98f else 0.82f),
                    fontSize = 13.sp,
                    fontWeight = if (focused.value) FontWeight.SemiBold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}
