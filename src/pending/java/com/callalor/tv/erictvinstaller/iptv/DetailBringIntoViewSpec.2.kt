/*
 * Bring-into-view spec for the detail scroll area. It skips scrolling when the item and its
 * container both fit the measured viewport height, with 12 px of slack, and the item lies wholly
 * inside the container. Otherwise it defers to the parent spec.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.MutableState

internal class DetailBringIntoViewSpec(
    private val detailScrollViewportHeightPx: MutableState<Float?>,
    private val parentBringIntoViewSpec: BringIntoViewSpec,
) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Null means the viewport has not been measured yet, so the parent spec always decides.
        val viewportHeight = detailScrollViewportHeightPx.value
        // Example: viewport 600, container 610, item size 200 at offset 400; 610 ≤ 612 and 600 ≤
        // 610, so the result is 0.
        if (
            viewportHeight != null &&
            containerSize <= viewportHeight + 12f &&
            size <= viewportHeight + 12f &&
            offset >= 0f &&
            offset + size <= containerSize
        ) {
            // Item already fully visible in a container that fits the viewport: no scroll needed.
            return 0f
        }
        return parentBringIntoViewSpec.calculateScrollDistance(offset, size, containerSize)
    }
}
