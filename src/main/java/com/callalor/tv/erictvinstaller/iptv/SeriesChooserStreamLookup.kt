/*
 * Fetches the catalog row of the currently selected series by id with the SERIES type; currentId
 * must be non-null when invoked, because the !! throws otherwise.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class SeriesChooserStreamLookup(
    private val catalogDao: IptvDao,
    private val currentId: Int?,
) {
    suspend operator fun invoke(): StreamEntity? = catalogDao.getStreamById("SERIES", currentId!!)
}
