/*
 * Handles a D-pad Down press by animating the scroll state one fixed pixel step further down,
 * clamped to its maximum. It reports the key as consumed while more content lies below, so focus
 * stays put.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BiographyScrollKeyHandler(
    private val sheetScroll: ScrollState,
    private val biographyScrollStepPx: Int,
    private val dialogScope: CoroutineScope
) : (KeyEvent) -> Boolean {
    override fun invoke(key: KeyEvent): Boolean {
        if (key.key != Key.DirectionDown || !sheetScroll.canScrollForward) return false
        // Only KeyDown starts a scroll, but the matching KeyUp is consumed as well.
        if (key.type == KeyEventType.KeyDown) {
            val target =
                (sheetScroll.value + biographyScrollStepPx).coerceAtMost(sheetScroll.maxValue)
            dialogScope.launch {
                runCatching { sheetScroll.animateScrollTo(target) }
            }
        }
        return true
    }
}
