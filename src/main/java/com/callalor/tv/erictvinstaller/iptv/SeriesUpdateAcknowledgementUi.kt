/*
 * Runs loadForScope on the IO dispatcher, because it scans every preference entry through getAll.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadSeriesUpdateAcknowledgements(
    prefs: SharedPreferences,
    scopeId: String
): Map<Int, Long> = withContext(Dispatchers.IO) {
    SeriesUpdateAcknowledgementStore.loadForScope(prefs, scopeId)
}
