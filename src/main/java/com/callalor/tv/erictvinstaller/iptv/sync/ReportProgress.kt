/*
 * Forwards a progress value to the callback in the caller's context.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

internal suspend fun reportProgress(
    onProgress: suspend (Float) -> Unit,
    progress: Float
) {
    onProgress(progress)
}
