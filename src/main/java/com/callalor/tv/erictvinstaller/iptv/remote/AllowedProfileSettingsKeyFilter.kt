/*
 * Wraps ProfileDataSyncManager.isAllowedProfileSettingsPrefsKey as a (String) -> Boolean predicate
 * for filtering preference keys by name.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

private class AllowedProfileSettingsKeyFilter(
    private val receiver: ProfileDataSyncManager
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = receiver.isAllowedProfileSettingsPrefsKey(key)
}
