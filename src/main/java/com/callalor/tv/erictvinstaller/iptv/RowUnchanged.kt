/*
 * Reports whether a stored stream still agrees with an earlier match: it must exist, be active,
 * keep its name and year, and stay visible.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun rowUnchanged(
    catalogDao: IptvDao,
    contentType: ContentType,
    match: CatalogTitleIndex.Match,
    currentVisibility: ContentVisibilityState,
): Boolean = run {
                    // A missing row yields null, which the == true comparison turns into false.
                    catalogDao.getStreamById(contentType.name, match.id)?.let { entity ->
                        entity.isActive &&
                            entity.name == match.displayName &&
                            (TitleNormalizer.parseYear(entity.year) ?: TitleNormalizer.normalize(entity.name).year) == match.year &&
                            ContentVisibilityFilter.isVisible(currentVisibility, entity)
                    } == true
}
