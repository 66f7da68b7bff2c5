/*
 * Primes the series category preview cache from catalogDao whenever the series category list
 * changes, skipping an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

@Composable
internal fun seriesCategoryPreviewPrimer(
    seriesCategories: List<XtreamCategory>,
    categoryPreviewCache: CategoryPreviewCache,
    catalogDao: IptvDao
) {
    // Keyed on the list, so a new list cancels any priming still running for the old one.
    LaunchedEffect(seriesCategories) {
        if (seriesCategories.isNotEmpty()) categoryPreviewCache.primeFromRoom(ContentType.SERIES, seriesCategories, catalogDao)
    }
}
