/*
 * Returns true for Left on the first poster and Right on the last, on key-down only; every other
 * event gets false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Consomme ← sur le premier élément et → sur le dernier. */
internal class RecommendationEdgeKeyFilter(
    private val index: Int,
    private val displayRelatedSeries: List<PosterEntry>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // With one poster, index 0 matches both sides; with an empty list, lastIndex is −1.
        return (event.key == Key.DirectionLeft && index == 0) ||
            (event.key == Key.DirectionRight && index == displayRelatedSeries.lastIndex)
    }
}
