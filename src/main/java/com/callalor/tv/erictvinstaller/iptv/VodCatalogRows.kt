/*
 * Returns the latest VOD update time paired with all VOD match rows read through the paged loader.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow
import com.callalor.tv.erictvinstaller.iptv.db.loadAllStreamMatchRowsPaged

private suspend fun IptvDao.loadVodCatalogRows(): Pair<Long, List<StreamMatchRow>> {
    // A null maximum is reported as 0.
    val stamp = getMaxUpdatedAt("VOD") ?: 0L
    return stamp to loadAllStreamMatchRowsPaged("VOD")
}
