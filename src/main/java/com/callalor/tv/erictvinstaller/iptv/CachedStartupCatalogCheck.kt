/*
 * Exposes appRootHasCachedStartupCatalog as a suspend function of a profile id, with the context
 * and preferences bound at construction.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

private class CachedStartupCatalogCheck(
    private val context: Context,
    private val prefs: SharedPreferences,
) : suspend (String) -> Boolean {
    override suspend fun invoke(profileId: String): Boolean {
        return appRootHasCachedStartupCatalog(context, prefs, profileId)
    }
}
