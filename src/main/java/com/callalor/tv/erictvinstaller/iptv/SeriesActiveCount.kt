/*
 * Returns how many active series pass the given visibility state, delegating wholly to
 * ContentVisibilityFilter.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

suspend fun seriesActiveCount(
    catalogDao: IptvDao,
    seriesVisibilityState: ContentVisibilityState
): Int = ContentVisibilityFilter.visibleActiveCount(catalogDao, ContentType.SERIES, seriesVisibilityState)
