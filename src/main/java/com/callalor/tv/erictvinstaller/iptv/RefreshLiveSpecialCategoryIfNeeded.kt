/*
 * Runs the supplied live special category refresh callback once and suspends until it completes.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun refreshLiveSpecialCategoryIfNeeded(
    refreshCurrentLiveSpecialCategoryIfNeeded: suspend () -> Unit
) {
    refreshCurrentLiveSpecialCategoryIfNeeded()
}
