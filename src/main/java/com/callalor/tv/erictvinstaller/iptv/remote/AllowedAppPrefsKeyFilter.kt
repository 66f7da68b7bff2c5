/*
 * Adapts ProfileDataSyncManager.isAllowedAppPrefsKey into a (String) -> Boolean predicate over
 * preference keys.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

private class AllowedAppPrefsKeyFilter(
    private val receiver: ProfileDataSyncManager
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = receiver.isAllowedAppPrefsKey(key)
}
