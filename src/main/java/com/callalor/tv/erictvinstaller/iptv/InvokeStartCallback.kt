/*
 * Passes the rewind offset in milliseconds straight to the given callback.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun invokeStartCallback(
    startCallback: (Long) -> Unit,
    rewindMs: Long,
) {
    startCallback(rewindMs)
}
