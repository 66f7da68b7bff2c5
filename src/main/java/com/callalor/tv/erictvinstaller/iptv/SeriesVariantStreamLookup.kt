/*
 * Fetches the catalog row for one chosen series variant, using the match's id with the SERIES
 * type; the nullable result is returned as is.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class SeriesVariantStreamLookup(
    private val catalogDao: IptvDao,
    private val option: CatalogTitleIndex.Match,
) {
    suspend operator fun invoke(): StreamEntity? = catalogDao.getStreamById("SERIES", option.id)
}
