/*
 * Saves the shown series streams into the category preview cache, under the selected category's id
 * and name.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

private suspend fun cacheSeriesPreview(
    seriesCategories: List<XtreamCategory>,
    streams: List<XtreamStream>,
    posterLoadedType: ContentType?,
    posterLoadedCategoryId: Int?,
    categoryPreviewCache: CategoryPreviewCache,
    selectedCatIndex: MutableState<Int>,
) {
    // An out-of-range selected index returns without caching, as do an empty stream list or
    // posters of another type.
    val cat = seriesCategories.getOrNull(selectedCatIndex.value) ?: return
    if (streams.isEmpty() || posterLoadedType != ContentType.SERIES) return
    // Only cache when the loaded posters belong to the selected category.
    if (posterLoadedCategoryId != cat.id) return
    categoryPreviewCache.putPreview(
        ContentType.SERIES,
        cat.id,
        cat.name,
        streams,
    )
}
