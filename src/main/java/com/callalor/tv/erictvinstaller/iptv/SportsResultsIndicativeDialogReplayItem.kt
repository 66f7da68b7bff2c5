/*
 * Shows the dialog's replay entry as a green choice row that takes the focus requester meant for
 * the first item and calls onReplay when clicked.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun LazyItemScope.SportsResultsIndicativeDialogReplayItem(
    firstFocus: FocusRequester,
    onReplay: () -> Unit,
) {
    SportsResultsChoiceRow(
        label = "Replay du match",
        status = "Recherche dans les replays de la famille",
        color = SPORTS_REPLAY_GREEN,
        focusRequester = firstFocus,
        onClick = onReplay,
    )
}
