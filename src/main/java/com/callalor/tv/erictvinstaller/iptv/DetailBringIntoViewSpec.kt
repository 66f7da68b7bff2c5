/*
 * Stops focus-driven scrolling when the target is already fully visible and small enough for the
 * viewport, and passes every other case to the wrapped parent spec. The viewport height is read
 * from shared state on each call, so it can be filled in after construction.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.MutableState

private class DetailBringIntoViewSpec(
    private val viewportHeightPx: MutableState<Float?>,
    private val parentBringIntoViewSpec: BringIntoViewSpec
) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // A null height means the viewport is not known yet, and then the call always goes to the
        // parent spec.
        val viewportHeight = viewportHeightPx.value
        // Skip scrolling when container and item fit the viewport (12px tolerance) and the item is already inside.
        val isAlreadyFullyVisible = viewportHeight != null &&
            containerSize <= viewportHeight + 12f &&
            size <= viewportHeight + 12f &&
            offset >= 0f &&
            offset + size <= containerSize
        return if (isAlreadyFullyVisible) {
            0f
        } else {
            parentBringIntoViewSpec.calculateScrollDistance(offset, size, containerSize)
        }
    }
}
