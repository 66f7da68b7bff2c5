/*
 * Downloads the remote profile package and applies it while holding the manager's mutex, so it
 * never runs alongside other callers of that mutex. The dirty revision is read before the download
 * and again after applying, both under dirtyRevisionLock. shouldKeepProfileDataDirty weighs the
 * two readings together with any pending local series acknowledgement to decide whether the dirty
 * flag stays set. The function returns null when nothing is fetched or the root lacks
 * profilePackage. Otherwise it returns the apply result stamped with the remote update time and
 * version.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

suspend fun ProfileDataSyncManager.restoreRemotePackage(
    context: Context,
    onProgress: ((String, Float) -> Unit)? = null,
    keepActiveSubscription: Boolean = false,
    authoritativeProfiles: Boolean = false,
    explicitRestore: Boolean = false
): ProfileDataRestoreResult? = mutex.withLock {
    val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    // The snapshot is taken before any remote work, so the later comparison can see a revision
    // that changed while the restore ran.
    val dirtyRevisionBeforeRestore = synchronized(dirtyRevisionLock) {
        prefs.getLong("iptv_remote_profile_package_dirty_revision", 0L)
    }
    onProgress?.invoke("Téléchargement de la sauvegarde...", 0.05f)
    val pulled = fetchRemotePackageRoot(context) ?: return@withLock null
    // A root without profilePackage still marks the auto restore as attempted, whereas a failed
    // fetch returns without marking it.
    val payload = pulled.optJSONObject("profilePackage") ?: run {
        ProfileSyncV2Families.markAutoRestoreAttempted(context)
        return@withLock null
    }
    val updatedAtMs = pulled.optLong("updatedAtMs", 0L)
    val etag = pulled.optString("version").trim()
    onProgress?.invoke("Application de la sauvegarde...", 0.20f)
    val result = applyPackage(
        context,
        payload,
        onProgress,
        keepActiveSubscription,
        authoritativeProfiles,
        explicitRestore
    )
    ProfileSyncV2Families.markAutoRestoreAttempted(context)
    if (explicitRestore) {
        runCatching { ProfileSyncV2Manager.forceFullResyncAfterExplicitRestore(context) }
    }
    val watchedPrefs = context.getSharedPreferences("watched_content", Context.MODE_PRIVATE)
    val hasPendingLocalSeriesAck = hasLocalSeriesUpdateAcknowledgementNewerThanPayload(
        watchedPrefs,
        payload.optJSONObject("watchedPrefs") ?: JSONObject()
    )
    // The revision is read again and the flags are written under the same lock, so the decision
    // and the write cannot interleave with other users of that lock.
    synchronized(dirtyRevisionLock) {
        val revisionAfterRestore = prefs.getLong("iptv_remote_profile_package_dirty_revision", 0L)
        val keepDirty = shouldKeepProfileDataDirty(
            dirtyRevisionBeforeRestore,
            revisionAfterRestore,
            hasPendingLocalSeriesAck
        )
        prefs.edit().apply {
            putLong("iptv_remote_profile_package_last_pull_ms", System.currentTimeMillis())
            putBoolean("iptv_remote_profile_package_dirty", keepDirty)
            // The remote timestamp is recorded only for a real restore with a positive
            // updatedAtMs; the etag below follows the same restored rule.
            if (result.restored && updatedAtMs > 0L) {
                putLong("iptv_remote_profile_auto_sync_last_remote_updated_ms", updatedAtMs)
            }
            apply()
        }
    }
    if (result.restored) {
        persistConditionalEtag(context, etag)
    }
    onProgress?.invoke("Sauvegarde restaurée.", 1f)
    result.copy(remoteUpdatedAtMs = updatedAtMs, remoteVersion = etag)
}
