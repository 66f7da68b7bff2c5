/*
 * Renders one card of a lazy cast row: the lazy list calls this object with an index, and it looks
 * up that cast member and hands CinematicCastCard the shared focus requesters, key callbacks and
 * first/last flags.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class CinematicCastRailItem(
    private val items: List<TmdbClient.TmdbCastMember>,
    private val onActorSelected: ((TmdbClient.TmdbCastMember) -> Unit)?,
    private val firstItemFocusRequester: FocusRequester?,
    private val upFocusRequester: FocusRequester?,
    private val downFocusRequester: FocusRequester?,
    private val onCardFocused: () -> Unit,
    private val onUpPressed: () -> Boolean,
    private val onDownPressed: () -> Boolean,
    private val visibleCast: List<TmdbClient.TmdbCastMember>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Keep the click callback stable across recompositions for the same actor and handler
        val onClickStable = remember(onActorSelected, item) {
            // This is null when no selection handler is given, so the card then has no click
            // action.
            onActorSelected?.let { select -> { select(item) } }
        }
        CinematicCastCard(
            cast = item,
            modifier = if (index == 0 && firstItemFocusRequester != null) {
                Modifier.focusRequester(firstItemFocusRequester)
            } else {
                Modifier
            },
            onClick = onClickStable,
            upFocusRequester = upFocusRequester,
            downFocusRequester = downFocusRequester,
            onFocused = onCardFocused,
            onUpPressed = onUpPressed,
            onDownPressed = onDownPressed,
            isFirst = index == 0,
            isLast = index == visibleCast.lastIndex
        )
    }

}
