/*
 * Handles a click on one category row: a click that follows a long press only clears the suppress
 * flag, and any other click marks this row hovered and selects it.
 */
package com.callalor.tv.erictvinstaller.iptv

private class CategoryClickAction(
    private val idx: Int,
    private val onSelectCategory: (Int) -> Unit,
    private val catSuppressClickAfterLongPress: androidx.compose.runtime.MutableState<Boolean>,
    private val hoveredCategoryIndex: androidx.compose.runtime.MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        if (catSuppressClickAfterLongPress.value) {
            catSuppressClickAfterLongPress.value = false
        } else {
            hoveredCategoryIndex.intValue = idx
            onSelectCategory(idx)
        }
    }
}
