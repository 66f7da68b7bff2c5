/*
 * Sends the locally built profile package to the remote backup service, but only after checks read
 * from the "iptv_prefs" SharedPreferences pass: remote management is on, no remote deletion is
 * recorded, no restore is blocking, a client id exists, and the ten-minute throttle allows it.
 * run() then takes ProfileDataSyncManager.mutex and rebuilds the package until the dirty revision
 * stays the same while its fingerprint is taken. It then either ends with a no-change result or
 * hands the package to pushRemote. pushRemote checks the remote copy for conflicts, merges it in
 * and posts with If-Match. On success it records the pushed revision, fingerprint and time; on
 * failure it schedules a trailing push while data is still dirty.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.SeriesUpdateAcknowledgementStore
import com.callalor.tv.erictvinstaller.iptv.UserProfiles
import kotlinx.coroutines.sync.withLock
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * respectDelay turns on the throttle and the skip for unchanged data. force bypasses only the two
 * early throttle checks, not the fingerprint comparison inside the loop, which depends on
 * respectDelay alone.
 */
internal class ProfileDataPushTask(
    private val context: Context,
    private val respectDelay: Boolean,
    private val force: Boolean
) {
    /**
     * 10 × 60,000 = 600,000 ms. This is the throttle window, and also the delay of the follow-up
     * push scheduled when data is still dirty after a successful push.
     */
    private val minDelayMs = 10 * 60_000L

    suspend fun run(): ProfileDataPushResult {
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("iptv_remote_managed", false)) return ProfileDataPushResult(false, "Compte distant non actif.")
        if (ProfileDataSyncManager.wasRemotePackageDeleted(context)) return ProfileDataPushResult(false, "Sauvegarde effacee localement.")
        // Either flag stops the push, so a restore in progress cannot be overwritten by a partial
        // local state.
        if (prefs.getBoolean("iptv_remote_profile_package_suspended", false) || prefs.getBoolean("iptv_remote_profile_package_auto_sync_blocking", false)) {
            return ProfileDataPushResult(false, "Sauvegarde suspendue pendant la restauration.")
        }
        // The id is trimmed first, so an id made only of spaces counts as absent.
        val clientId = prefs.getString("iptv_remote_client_id", "").orEmpty().trim()
        if (clientId.isBlank()) return ProfileDataPushResult(false, "Identifiant client absent.")
        val nowMs = System.currentTimeMillis()
        val initialDirty = prefs.getBoolean("iptv_remote_profile_package_dirty", false)
        val lastPushMs = prefs.getLong("iptv_remote_profile_package_last_push_ms", 0L)
        val lastPushSchema = prefs.getInt("iptv_remote_profile_package_last_push_schema", 0)
        // Success writes schema 6, so a device that never pushed (default 0) or pushed with an
        // older schema skips the throttle and the no-change checks once.
        val schemaUpgrade = lastPushSchema < 6
        // Example: last push at 1,000,000 ms and now at 1,300,000 ms gives 300,000 ms elapsed,
        // which is under 600,000 ms, so the push is skipped. lastPushMs of 0 means never pushed,
        // and the throttle does not apply.
        if (respectDelay && !force && !schemaUpgrade && lastPushMs > 0L && (nowMs - lastPushMs) < minDelayMs) {
            // Only dirty data gets a trailing push, so a pending change is still sent once the
            // window has passed.
            if (initialDirty) {
                val delay = profileDataTrailingDelayMs(nowMs, lastPushMs, minDelayMs)
                ProfileDataSyncManager.scheduleTrailingPush(context, delay)
            }
            return ProfileDataPushResult(false, "Sauvegarde trop rapprochée.")
        }
        // A clean state with an earlier push ends here, before any package is built.
        if (respectDelay && !force && !schemaUpgrade && !initialDirty && lastPushMs > 0L) {
            return ProfileDataPushResult(false, "Aucune modification à envoyer.")
        }
        // The lock is held through pushRemote, network call included, because the return happens
        // inside withLock. This means two tasks never build or post concurrently.
        ProfileDataSyncManager.mutex.withLock {
            var pushedRevision = 0L
            var pushedLocalFingerprint = ""
            // The revision is captured before the build, so a change written while the package is
            // being read is detected by the comparison below.
            var fingerprintReadRevision = readDirtyRevision(prefs)
            var localPackage = ProfileDataSyncManager.buildLocalPackage(context, clientId)
            // Le package est reconstruit tant que la révision locale change pendant sa lecture
            // ou qu'un état inchangé ne peut pas être validé sans envoi.
            while (true) {
                val localFingerprint = ProfileDataSyncManager.profilePackageSemanticFingerprint(localPackage)
                // If the revision moved during the build, the fingerprint may describe a mix of
                // old and new data, so control falls through to a rebuild.
                if (readDirtyRevision(prefs) == fingerprintReadRevision) {
                    val previousFingerprint = prefs.getString("iptv_remote_profile_package_last_local_fingerprint", null).orEmpty()
                    val forceClearDeletedPush = prefs.getBoolean("iptv_remote_profile_package_clear_deleted_next_push", false)
                    // Any of these conditions forces a real push: respectDelay off, a schema
                    // upgrade, a pending clearDeleted request, or a fingerprint that differs from
                    // the one stored after the last successful push.
                    val unchangedSinceLastSync = respectDelay && !schemaUpgrade && !forceClearDeletedPush && localFingerprint == previousFingerprint
                    if (!unchangedSinceLastSync) {
                        pushedRevision = fingerprintReadRevision
                        pushedLocalFingerprint = localFingerprint
                        break
                    }
                    // The policy check and the dirty-flag write share dirtyRevisionLock, so a
                    // revision change by another holder of the lock cannot land between the check
                    // and the write.
                    val decision = synchronized(ProfileDataSyncManager.dirtyRevisionLock) {
                        val finalRevision = prefs.getLong("iptv_remote_profile_package_dirty_revision", 0L)
                        val policy = profileDataNoOpCommitPolicy(fingerprintReadRevision, finalRevision, prefs.getLong("iptv_remote_profile_package_last_push_ms", 0L))
                        if (policy.canClearDirty) {
                            prefs.edit().putBoolean("iptv_remote_profile_package_dirty", false).apply()
                        }
                        policy
                    }
                    // When the policy allows clearing, the trailing push is cancelled and the
                    // result reports no change with ok = false. Otherwise the loop rebuilds.
                    if (decision.canClearDirty) {
                        ProfileDataSyncManager.cancelTrailingPush()
                        val updatedAtMs = localPackage.optLong("updatedAtMs", 0L)
                        val profilePackageDetails = ProfileDataSyncManager.summarizePackage(localPackage)
                        return ProfileDataPushResult(
                            ok = false,
                            message = "Aucune modification de profil a envoyer.",
                            updatedAtMs = updatedAtMs,
                            details = profilePackageDetails
                        )
                    }
                }
                // This point is reached when the revision changed during the build or the no-op
                // commit was refused. The revision is read again before rebuilding.
                fingerprintReadRevision = readDirtyRevision(prefs)
                localPackage = ProfileDataSyncManager.buildLocalPackage(context, clientId)
            }
            requireNotNull(localPackage)
            return pushRemote(prefs, clientId, localPackage, pushedRevision, pushedLocalFingerprint)
        }
    }

    /**
     * Uses the same lock as every other dirty-revision read in this class, so it never reads in
     * the middle of another holder's update.
     */
    private fun readDirtyRevision(prefs: SharedPreferences): Long =
        synchronized(ProfileDataSyncManager.dirtyRevisionLock) {
            prefs.getLong("iptv_remote_profile_package_dirty_revision", 0L)
        }

    private fun pushRemote(
        prefs: SharedPreferences,
        clientId: String,
        localPackage: JSONObject,
        pushedRevision: Long,
        pushedLocalFingerprint: String
    ): ProfileDataPushResult {
        // Any fetch failure becomes null, and the null is handled by the check below.
        val remote = runCatching { ProfileDataSyncManager.fetchRemotePackageRoot(context) }.getOrNull()
        // A null remote after an earlier push or pull is treated as unreadable, not missing, so
        // nothing is overwritten. Without that history, or when a deletion is recorded, the push
        // continues as a first upload.
        if (
            remote == null &&
            !ProfileDataSyncManager.wasRemotePackageDeleted(context) &&
            (
                prefs.getLong("iptv_remote_profile_package_last_pushed_remote_updated_ms", 0L) > 0L ||
                prefs.getLong("iptv_remote_profile_package_last_pull_ms", 0L) > 0L
            )
        ) {
            return ProfileDataPushResult(
                ok = false,
                message = "Sauvegarde reportée : sauvegarde distante illisible (rien n'a été écrasé)."
            )
        }
        if (remote != null) {
            val remoteUpdatedAtMs = remote.optLong("updatedAtMs", 0L)
            val lastAutoSyncRemoteUpdatedAtMs = prefs.getLong("iptv_remote_profile_auto_sync_last_remote_updated_ms", 0L)
            val lastPushedRemoteUpdatedAtMs = prefs.getLong("iptv_remote_profile_package_last_pushed_remote_updated_ms", 0L)
            // Example: last pushed 5,000, last auto-sync 4,000, remote now 7,000. The remote value
            // matches neither, so it came from elsewhere and the push is deferred. When both
            // stored values are 0, there is no baseline and the push continues.
            if (
                remoteUpdatedAtMs > 0L &&
                remoteUpdatedAtMs != lastAutoSyncRemoteUpdatedAtMs &&
                remoteUpdatedAtMs != lastPushedRemoteUpdatedAtMs &&
                (lastAutoSyncRemoteUpdatedAtMs > 0L || lastPushedRemoteUpdatedAtMs > 0L)
            ) {
                return ProfileDataPushResult(
                    ok = false,
                    message = "Sauvegarde reportée : une version plus récente existe (elle sera appliquée d'abord)."
                )
            }
        }
        val remoteSummary = remote?.let { ProfileDataSyncManager.parseSummary(context, it) }
        // If-Match : etag distant, à défaut son updatedAtMs.
        val ifMatchVersion = remote?.optString("etag")?.trim().orEmpty()
            .ifBlank { remote?.optLong("updatedAtMs", 0L)?.takeIf { it > 0L }?.toString().orEmpty() }
        // The return value is not used, so the body posted below is built from localPackage as it
        // stands after this call.
        ProfileDataSyncManager.mergeOutgoingPackageWithRemote(
            localPackage = localPackage,
            remotePackage = remote?.optJSONObject("profilePackage")
        )
        val profilePackageDetails = ProfileDataSyncManager.summarizePackage(localPackage)
        // Counts come from summarizePackage and are stored in the package, so the server receives
        // them with the data.
        localPackage.put("summary", JSONObject().apply {
            put("profileCount", profilePackageDetails.profileCount)
            put("favoriteCount", profilePackageDetails.favoriteCount)
            put("playbackCount", profilePackageDetails.playbackCount)
        })
        val summary = localPackage.optJSONObject("summary")
        val updatedAtMs = localPackage.optLong("updatedAtMs", 0L)
        // Despite the remote prefix, these three values are the counts of the outgoing local
        // package.
        val remoteProfileCount = summary?.optInt("profileCount", 0) ?: 0
        val remoteFavoriteCount = summary?.optInt("favoriteCount", 0) ?: 0
        val remotePlaybackCount = summary?.optInt("playbackCount", 0) ?: 0
        val remoteDetails = remoteSummary?.details
        // Blocks the push when the remote copy has user data beyond playbacks but the local
        // package has none, so an empty local state cannot replace a full backup.
        if (
            remoteDetails != null &&
            ProfileDataSyncManager.hasRichUserDataExcludingPlaybacks(remoteDetails) &&
            !ProfileDataSyncManager.hasRichUserDataExcludingPlaybacks(profilePackageDetails)
        ) {
            return ProfileDataPushResult(
                ok = false,
                message = "Sauvegarde bloquée : état local vide après restauration incomplète.",
                updatedAtMs = updatedAtMs,
                profileCount = remoteProfileCount,
                favoriteCount = remoteFavoriteCount,
                playbackCount = remotePlaybackCount,
                details = profilePackageDetails
            )
        }
        val body = JSONObject().apply {
            put("clientId", clientId)
            put("profilePackage", localPackage)
            // clearDeleted is sent only while the pref is set. A successful push resets it below.
            if (prefs.getBoolean("iptv_remote_profile_package_clear_deleted_next_push", false)) {
                put("clearDeleted", true)
            }
        }
        // The If-Match header is added only when a version was found, and the value is wrapped in
        // double quotes.
        val request = ProfileDataSyncManager.authenticatedRequestBuilder(context, ProfileDataSyncManager.buildUrl(prefs, clientId))
            .post(body.toString().toRequestBody(ProfileDataSyncManager.JSON_MEDIA))
            .apply { if (ifMatchVersion.isNotBlank()) header("If-Match", "\"$ifMatchVersion\"") }
            .build()
        val result = try {
            ProfileDataSyncManager.httpClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()
                // At most 240 characters of the trimmed body go into the error message.
                val responsePreview = responseText.trim().take(240)
                if (!response.isSuccessful) {
                    // A 410, or a body containing "remote_deleted", records the deletion, and
                    // run() then stops at its early deletion check.
                    if (response.code == 410 || responsePreview.contains("remote_deleted", ignoreCase = true)) {
                        ProfileDataSyncManager.markRemotePackageDeleted(context)
                    }
                    return@use ProfileDataPushResult(
                        ok = false,
                        message = if (responsePreview.isNotBlank()) "HTTP ${response.code}: $responsePreview" else "Erreur serveur HTTP ${response.code}.",
                        httpCode = response.code,
                        updatedAtMs = updatedAtMs,
                        profileCount = remoteProfileCount,
                        favoriteCount = remoteFavoriteCount,
                        playbackCount = remotePlaybackCount,
                        details = profilePackageDetails
                    )
                }
                // A successful response whose body is not JSON still counts as accepted. A missing
                // "ok" field defaults to true.
                val parsed = runCatching { JSONObject(responseText) }.getOrNull()
                if (parsed != null && !parsed.optBoolean("ok", true)) {
                    return@use ProfileDataPushResult(
                        ok = false,
                        message = parsed.optString("message").takeIf { it.isNotBlank() } ?: "Le serveur a refusé la sauvegarde.",
                        httpCode = response.code,
                        updatedAtMs = updatedAtMs,
                        profileCount = remoteProfileCount,
                        favoriteCount = remoteFavoriteCount,
                        playbackCount = remotePlaybackCount,
                        details = profilePackageDetails
                    )
                }
                ProfileDataPushResult(
                    ok = true,
                    message = "Sauvegarde acceptée.",
                    httpCode = response.code,
                    updatedAtMs = parsed?.optLong("updatedAtMs", updatedAtMs) ?: updatedAtMs,
                    profileCount = remoteProfileCount,
                    favoriteCount = remoteFavoriteCount,
                    playbackCount = remotePlaybackCount,
                    details = profilePackageDetails,
                    version = parsed?.optString("version")?.trim().orEmpty()
                )
            }
        } catch (error: Throwable) {
            // Any throwable from building the call, executing it or reading the body becomes a
            // failed result carrying the local counts.
            ProfileDataPushResult(
                ok = false,
                message = error.message?.takeIf { it.isNotBlank() } ?: "Envoi impossible.",
                updatedAtMs = updatedAtMs,
                profileCount = remoteProfileCount,
                favoriteCount = remoteFavoriteCount,
                playbackCount = remotePlaybackCount,
                details = profilePackageDetails
            )
        }
        if (result.ok) {
            val watchedPrefs = context.getSharedPreferences("watched_content", Context.MODE_PRIVATE)
            // Series acknowledgements in the pushed watchedPrefs are merged into the
            // "watched_content" prefs with mergeMax.
            SeriesUpdateAcknowledgementStore.mergeMax(
                watchedPrefs,
                ProfileDataSyncManager.seriesUpdateAcknowledgementsFromPayload(
                    localPackage.optJSONObject("watchedPrefs") ?: JSONObject()
                )
            )
            // If the revision advanced after the fingerprint was taken, shouldKeepProfileDataDirty
            // keeps the flag set, so the newer changes are not lost. The flag is written in the
            // same locked block as the other post-push values.
            val dirtyAfter = synchronized(ProfileDataSyncManager.dirtyRevisionLock) {
                val finalRevision = prefs.getLong("iptv_remote_profile_package_dirty_revision", 0L)
                val remaining = shouldKeepProfileDataDirty(pushedRevision, finalRevision, false)
                prefs.edit()
                    .putLong("iptv_remote_profile_package_last_push_ms", System.currentTimeMillis())
                    .putInt("iptv_remote_profile_package_last_push_schema", 6)
                    .putBoolean("iptv_remote_profile_package_dirty", remaining)
                    .putBoolean("iptv_remote_profile_package_clear_deleted_next_push", false)
                    .putLong("iptv_remote_profile_package_last_pushed_remote_updated_ms", result.updatedAtMs)
                    .putString("iptv_remote_profile_package_last_local_fingerprint", pushedLocalFingerprint)
                    .apply()
                remaining
            }
            val pushedProfilePrefs = localPackage.optJSONObject("appPrefs") ?: JSONObject()
            // Profile ids parsed from the pushed appPrefs "user_profiles_json" are marked as
            // synced.
            UserProfiles.markSyncedIds(
                prefs,
                UserProfiles.parseProfilesJson(ProfileDataSyncManager.prefString(pushedProfilePrefs, "user_profiles_json"))
            )
            ProfileDataSyncManager.persistConditionalEtag(context, result.version)
            ProfileDataSyncManager.cancelTrailingPush()
            // Data still dirty after success gets one follow-up push a full throttle window later.
            if (dirtyAfter) ProfileDataSyncManager.scheduleTrailingPush(context, minDelayMs)
        } else if (prefs.getBoolean("iptv_remote_profile_package_dirty", false)) {
            // After a failure, the helper's delay is used when positive. A delay of zero or less,
            // for example when no earlier push was recorded, falls back to 60,000 ms.
            val delay = profileDataTrailingDelayMs(
                System.currentTimeMillis(),
                prefs.getLong("iptv_remote_profile_package_last_push_ms", 0L),
                minDelayMs
            ).takeIf { it > 0L } ?: 60_000L
            ProfileDataSyncManager.scheduleTrailingPush(context, delay)
        }
        return result
    }
}
