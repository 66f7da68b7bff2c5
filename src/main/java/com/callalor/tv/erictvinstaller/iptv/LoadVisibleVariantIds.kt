/*
 * Reduces catalog title matches to the ids whose stream rows exist and pass the visibility filter,
 * with one DAO query per match.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

private suspend fun loadVisibleVariantIds(
    rawVariants: List<CatalogTitleIndex.Match>,
    dao: IptvDao,
    type: String,
    visibilityState: ContentVisibilityState,
): Set<Int> =
    rawVariants
        .mapNotNull { match ->
            val stream = dao.getStreamById(type, match.id)
            // A missing row or a hidden stream gives null, which drops the id; repeated ids
            // collapse in the set.
            stream?.takeIf { ContentVisibilityFilter.isVisible(visibilityState, it) }?.let { match.id }
        }
        .toSet()
