/*
 * Awaits the given restore callback directly, so its exceptions reach the caller.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun runRestoreFromSeasonRule(restoreFromSeasonRule: suspend () -> Unit) {
    restoreFromSeasonRule()
}
