/*
 * Scrolls the category list to the selected entry, then focuses it, but only when categories are
 * shown and non-empty.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.delay

private suspend fun scrollAndFocusSelectedCategory(
    showCategories: Boolean,
    categories: List<XtreamCategory>,
    selectedCatIndex: Int,
    hoveredCategoryIndex: androidx.compose.runtime.MutableIntState,
    catListState: androidx.compose.foundation.lazy.LazyListState,
    categoryFocusRequester: androidx.compose.ui.focus.FocusRequester
) {
    if (showCategories && categories.isNotEmpty()) {
        // Clamps an out-of-range index, e.g. 7 with 5 categories becomes 4.
        val idx = selectedCatIndex.coerceIn(0, categories.lastIndex)
        hoveredCategoryIndex.intValue = idx
        runCatching { catListState.scrollToItem(idx) }
        // Pause between scroll and focus request; runCatching swallows failures of either.
        delay(45)
        runCatching { categoryFocusRequester.requestFocus() }
    }
}
