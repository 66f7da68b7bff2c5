/*
 * Builds one row of a lazy list of channel choices, with the row picked by index. The constructor
 * holds the list, the replay flag, an optional focus requester and the watch callback. Because
 * invoke is declared on LazyItemScope, it can only be called inside a lazy list item.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Suppress("UNCHECKED_CAST")
internal class IndicativeItemContent(
    private val items: List<SportsResultsChannelChoice>,
    private val replayOffered: Boolean,
    private val firstFocus: FocusRequester?,
    private val onWatch: (SportsResultsChannelChoice) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // An index outside 0 until items.size throws here.
        val row = items[index]
        SportsResultsChoiceRow(
            label = row.label,
            status = if (row.hasCatchup) "Direct \u00b7 replay disponible" else "Direct",
            color = SPORTS_AMBER,
            focusRequester = firstFocus.takeIf { index == 0 && !replayOffered },
            onClick = { onWatch(row) },
        )
    }
}
