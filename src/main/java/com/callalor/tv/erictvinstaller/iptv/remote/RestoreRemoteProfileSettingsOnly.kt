/*
 * Fetches the remote package and, under the manager's mutex, applies only its profile settings. It
 * returns null when nothing is fetched or the root has no profilePackage. This path writes no
 * dirty flag, pull time or etag itself.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context

import kotlinx.coroutines.sync.withLock

suspend fun ProfileDataSyncManager.restoreRemoteProfileSettingsOnly(
    context: Context,
    onProgress: ((String, Float) -> Unit)? = null
): ProfileDataRestoreResult? = mutex.withLock {
    onProgress?.invoke("Restauration du profil...", 0.1f)
    val pulled = fetchRemotePackageRoot(context) ?: return@withLock null
    val payload = pulled.optJSONObject("profilePackage") ?: return@withLock null
    val result = applyProfileSettingsOnly(context, payload, onProgress)
    onProgress?.invoke("Profil restaure.", 0.2f)
    result
}
