/*
 * Counts the active VOD items that the given visibility state leaves visible, using the shared
 * content filter.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

internal suspend fun visibleVodCount(
    catalogDao: IptvDao,
    vodVisibilityState: ContentVisibilityState
): Int {
    return ContentVisibilityFilter.visibleActiveCount(
        catalogDao,
        ContentType.VOD,
        vodVisibilityState
    )
}
