/*
 * Keeps, for each content type, the sets of hidden item ids and hidden category ids, and decides
 * from them whether an item is shown.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ContentVisibilityState(
    val liveHiddenIds: Set<String> = emptySet(),
    val radioHiddenIds: Set<String> = emptySet(),
    val vodHiddenIds: Set<String> = emptySet(),
    val seriesHiddenIds: Set<String> = emptySet(),
    val liveHiddenCategoryIds: Set<Int> = emptySet(),
    val radioHiddenCategoryIds: Set<Int> = emptySet(),
    val vodHiddenCategoryIds: Set<Int> = emptySet(),
    val seriesHiddenCategoryIds: Set<Int> = emptySet()
) {
    /**
     * The when is exhaustive over ContentType.
     */
    fun hiddenIds(type: ContentType): Set<String> = when (type) {
        ContentType.LIVE -> liveHiddenIds
        ContentType.RADIO -> radioHiddenIds
        ContentType.VOD -> vodHiddenIds
        ContentType.SERIES -> seriesHiddenIds
    }

    fun hiddenCategoryIds(type: ContentType): Set<Int> = when (type) {
        ContentType.LIVE -> liveHiddenCategoryIds
        ContentType.RADIO -> radioHiddenCategoryIds
        ContentType.VOD -> vodHiddenCategoryIds
        ContentType.SERIES -> seriesHiddenCategoryIds
    }

    fun isVisible(type: ContentType, id: Int?, categoryId: Int?): Boolean {
        // The Int id is compared as its decimal string, so id 42 matches the stored "42"; a null
        // id skips this check.
        if (id != null && hiddenIds(type).contains(id.toString())) return false
        // A match on either id or category hides the item, and a null value never hides it.
        if (categoryId != null && hiddenCategoryIds(type).contains(categoryId)) return false
        return true
    }
}
