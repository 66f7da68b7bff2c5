/*
 * Decides whether a key press at the edge of the related-movies row is claimed. Only Left on the
 * first item or Right on the last item returns true.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class RelatedEdgeKeyHandler(
    private val index: Int,
    private val displayRelatedMovies: List<PosterEntry>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types are never claimed, so only the press itself is judged.
        if (keyEvent.type != KeyEventType.KeyDown) {
            return false
        }
        // With three movies, lastIndex is 2. Right at index 2 or Left at index 0 returns true, and
        // Right at index 1 returns false.
        return (keyEvent.key == Key.DirectionLeft && index == 0) ||
            (keyEvent.key == Key.DirectionRight && index == displayRelatedMovies.lastIndex)
    }
}
