/*
 * Deletes this client's package on the remote server while holding ProfileDataSyncManager.mutex,
 * and records the deletion locally only after a successful HTTP status.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun deleteRemotePackageLocked(context: Context): Boolean = ProfileDataSyncManager.mutex.withLock {
    val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    val clientId = prefs.getString("iptv_remote_client_id", "")?.trim().orEmpty()
    // Without a stored client id no URL can be built, so nothing is sent and false is returned.
    if (clientId.isBlank()) return@withLock false
    val request = ProfileDataSyncManager.authenticatedRequestBuilder(context, ProfileDataSyncManager.buildUrl(prefs, clientId))
        .delete()
        .build()
    // Exceptions from execute are not caught here and reach the caller; use closes the response
    // either way.
    ProfileDataSyncManager.httpClient.newCall(request).execute().use { response ->
        val deleted = response.isSuccessful
        if (deleted) {
            ProfileDataSyncManager.markRemotePackageDeleted(context)
        }
        deleted
    }
}
