/*
 * Renders one home section inside a vertical lazy list as a spacer, the section header and a
 * horizontal row of posters. Each section keeps its own row scroll state in a shared map keyed by
 * section key, so the row's scroll position survives recomposition and the row leaving the outer
 * list. When a poster gains focus, the outer column scrolls to the section if it is off screen and
 * the row scrolls to that poster. A click records the poster's focus key before forwarding it, so
 * focus can be restored later, and a long press toggles the home layout dialog flag.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SectionRowContent(
    private val items: List<HomeSection>,
    private val perSectionRowStates: MutableMap<String, LazyListState>,
    private val restoreFocusKey: String?,
    private val uiTuning: UiTuning,
    private val columnState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val onRememberFocusKey: (String) -> Unit,
    private val targetHomeFocusRequester: FocusRequester,
    private val showHomeLayoutDialog: MutableState<Boolean>,
    private val stableHomeEntryClick: (HomeEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, sectionIndex: Int) {
        val section = items[sectionIndex]
        val sectionKey = section.key
        // getOrPut creates the row state once per section key and reuses it afterwards, so
        // sections with the same key share one scroll position.
        val rowState = perSectionRowStates.getOrPut(sectionKey) { LazyListState() }
        // The first section gets a 1 dp top gap and every other section gets 6 dp.
        Spacer(Modifier.height(if (sectionIndex == 0) 1.dp else 6.dp))
        HomeSectionHeader(section = section)
        Spacer(Modifier.height(8.dp))
        val postersCount = section.items
        val rowKeyOf = sectionItemKey(section)
        // The row content lambda is rebuilt only when one of these inputs changes, which keeps
        // LazyRow content stable across recompositions.
        val rowContent: LazyListScope.() -> Unit = remember(
            section,
            restoreFocusKey,
            uiTuning,
            columnState,
            sectionIndex,
            coroutineScope,
            rowState,
            onRememberFocusKey
        ) {
            {
                // Item keys come from sectionItemKey for this section, and the content type is the
                // poster's kind name, so posters of the same kind can reuse compositions.
                items(
                    count = postersCount.size,
                    key = { rowKeyOf(it, postersCount[it]) },
                    contentType = { postersCount[it].kind.name }
                ) { index ->
                    val poster = postersCount[index]
                    val rowFocusKey = homeFocusKey(section.key, poster)
                    // Only the poster whose focus key equals restoreFocusKey gets the shared focus
                    // requester, and a null restore key gives it to none.
                    val shouldRestore = restoreFocusKey != null && restoreFocusKey == rowFocusKey
                    HomeRowItem(
                        entry = poster,
                        postersAlpha = uiTuning.postersAlpha,
                        autofocus = index == 0,
                        focusRequester = if (shouldRestore) targetHomeFocusRequester else null,
                        onHasFocusCallback = remember(
                            columnState,
                            sectionIndex,
                            coroutineScope,
                            rowState,
                            index
                        ) {
                            {
                                // Both scrolls run in one coroutine, so the column scroll
                                // completes before the row scroll starts.
                                coroutineScope.launch {
                                    // Scrolls the column only when this section is not among its
                                    // laid-out items, which avoids a jump when the row is already
                                    // visible.
                                    val vi = columnState.layoutInfo.visibleItemsInfo
                                        .any { it.index == sectionIndex }
                                    if (!vi) columnState.animateScrollToItem(sectionIndex)
                                    // Brings the focused poster to the row's start, so focusing
                                    // index 3 scrolls the row to item 3.
                                    rowState.animateScrollToItem(index)
                                }
                            }
                        },
                        onLongPress = remember {
                            {
                                // Each long press flips the flag, so a second long press reverses
                                // the first.
                                showHomeLayoutDialog.value =
                                    !showHomeLayoutDialog.value
                            }
                        },
                        onClick = remember(onRememberFocusKey, rowFocusKey) {
                            { targetEntry ->
                                onRememberFocusKey(rowFocusKey)
                                // The focus key is stored before the click is handled, so it is
                                // already saved if the click navigates away.
                                stableHomeEntryClick(targetEntry)
                            }
                        }
                    )
                }
            }
        }
        // The row fills the width, with 10 dp of horizontal padding and 9 dp between posters.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = rowState,
            contentPadding = PaddingValues(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            content = rowContent
        )
    }
}
