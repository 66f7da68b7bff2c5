/*
 * Fetches the catalog row of a VOD title by id with the VOD type; vodId must be non-null when
 * invoked, because the !! throws otherwise.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class VodDetailPlaybackStreamLookup(
    private val catalogDao: IptvDao,
    private val vodId: Int?,
) {
    suspend operator fun invoke(): StreamEntity? = catalogDao.getStreamById("VOD", vodId!!)
}
