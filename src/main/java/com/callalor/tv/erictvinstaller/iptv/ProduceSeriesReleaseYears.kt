/*
 * Fills a Compose produced state with the series release years, loading them on the IO dispatcher
 * and assigning the list once.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.ProduceStateScope
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<String>>.produceSeriesReleaseYears(catalogDao: IptvDao) {
    value = withContext(Dispatchers.IO) { loadSeriesReleaseYears(catalogDao) }
}
