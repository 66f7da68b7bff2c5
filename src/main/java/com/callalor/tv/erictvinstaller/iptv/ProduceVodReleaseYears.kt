/*
 * Fills a Compose produced state with the VOD release years loaded from the catalog.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.ProduceStateScope
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<String>>.produceVodReleaseYears(
    catalogDao: IptvDao
) {
    // The catalog read runs on the IO dispatcher, so the calling coroutine's thread is not
    // blocked.
    value = withContext(Dispatchers.IO) {
        loadVodReleaseYears(catalogDao)
    }
}
