/*
 * Returns true when this category row's index matches the hovered index held in the shared state.
 */
package com.callalor.tv.erictvinstaller.iptv

private class CategoryVisualSelection(
    private val idx: Int,
    private val hoveredCategoryIndexState: androidx.compose.runtime.MutableIntState,
) : Function0<Boolean> {
    override fun invoke(): Boolean = idx == hoveredCategoryIndexState.intValue
}
