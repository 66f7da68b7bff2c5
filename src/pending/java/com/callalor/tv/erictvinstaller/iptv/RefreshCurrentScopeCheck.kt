/*
 * Wraps currentTmdbDiscoveryScope as a no-argument Boolean function that re-runs the check with
 * the captured values on every call.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

private class RefreshCurrentScopeCheck(
    private val isRequestCurrent: () -> Boolean,
    private val prefs: SharedPreferences,
    private val scope: String,
) : () -> Boolean {
    override fun invoke(): Boolean = currentTmdbDiscoveryScope(isRequestCurrent, prefs, scope)
}
