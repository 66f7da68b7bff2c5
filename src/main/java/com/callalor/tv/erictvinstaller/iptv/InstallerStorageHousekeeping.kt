/*
 * Calls StorageHousekeeper.runIfDue directly on the calling thread and swallows any exception it
 * throws; the CoroutineScope receiver launches nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.StorageHousekeeper
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.runStorageHousekeeping(context: Context) {
    // Housekeeping failures are ignored on purpose.
    runCatching {
        StorageHousekeeper.runIfDue(context)
    }
}
