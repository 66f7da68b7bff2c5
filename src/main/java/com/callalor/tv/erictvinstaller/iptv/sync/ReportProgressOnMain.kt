/*
 * Delivers progress on the main dispatcher, running at once without a redispatch when already on
 * the main thread.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportProgressOnMain(
    onProgress: suspend (Float) -> Unit,
    progress: Float
) {
    withContext(Dispatchers.Main.immediate) {
        reportProgress(onProgress, progress)
    }
}
