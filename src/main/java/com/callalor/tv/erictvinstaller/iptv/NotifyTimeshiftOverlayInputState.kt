/*
 * Passes the overlay's parent-key blocking flag to the callback, or does nothing when the callback
 * is null.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun notifyTimeshiftOverlayInputState(
    onTimeshiftOverlayInputStateChanged: ((Boolean) -> Unit)?,
    timeshiftOverlayBlocksParentKeys: Boolean,
) {
    onTimeshiftOverlayInputStateChanged?.invoke(timeshiftOverlayBlocksParentKeys)
}
