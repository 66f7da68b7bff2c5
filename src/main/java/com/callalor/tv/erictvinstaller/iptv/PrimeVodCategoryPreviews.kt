/*
 * Primes the category preview cache with the VOD categories through the DAO each time the category
 * list changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

@Composable
internal fun PrimeVodCategoryPreviews(
    vodCategories: List<XtreamCategory>,
    categoryPreviewCache: CategoryPreviewCache,
    catalogDao: IptvDao,
) {
    LaunchedEffect(vodCategories) {
        // An empty list skips priming, so nothing is loaded before any categories exist.
        if (vodCategories.isNotEmpty()) {
            categoryPreviewCache.primeFromRoom(ContentType.VOD, vodCategories, catalogDao)
        }
    }
}
