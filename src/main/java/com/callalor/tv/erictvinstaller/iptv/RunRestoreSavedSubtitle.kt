/*
 * Awaits the given subtitle-restore callback, so its exceptions reach the caller unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun runRestoreSavedSubtitle(restoreSavedSubtitle: suspend () -> Unit) {
    restoreSavedSubtitle()
}
