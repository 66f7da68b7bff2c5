/*
 * Runs the startup restore of profile data for an account that was already connected at launch,
 * under a shared mutex. prepareProcessStart or prepareStartup first arms two
 * ProfileDataSyncManager gates, auto-sync blocking and backup suspension.
 * pullForAlreadyConnectedAccount then checks the account and subscriptions and fetches the remote
 * summary conditionally. It then skips, pushes the local package or restores the remote one, and
 * releases both gates. A locally set "backup deleted" flag is lifted when the server still holds a
 * package, which can also force a push of the package and TV preferences. Every outcome becomes a
 * ProfileDataAutoSyncResult that is logged.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.PostLoginPickGate
import com.callalor.tv.erictvinstaller.iptv.PosterFocusStyle
import com.callalor.tv.erictvinstaller.iptv.XtreamPlaylists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Returns LIFT only when the deleted flag is set and the server still reports a package. Every
 * other combination gives NONE, including a set flag with no remote package. The caller reads
 * liftFlag, markTvPreferencesDirty and forcePush from the result.
 */
internal fun staleRemoteDeletionDecision(
    deletedFlagSet: Boolean,
    remotePackageExists: Boolean,
): StaleRemoteDeletionDecision = when {
    deletedFlagSet && remotePackageExists -> StaleRemoteDeletionDecision.LIFT
    else -> StaleRemoteDeletionDecision.NONE
}

object ProfileDataAutoSyncManager {
    private const val TAG = "DemoTV.Sauvegarde"

    // Sérialise les synchronisations automatiques lancées en parallèle.
    internal val mutex = Mutex()

    /**
     * This is the same preferences file that holds the remote account fields read by
     * hasRemoteAccount and the playlists loaded by XtreamPlaylists.
     */
    private const val PREFS_NAME = "iptv_prefs"
    /**
     * Wall-clock time of the last pull attempt, written once the conditional fetch has returned,
     * whatever its outcome.
     */
    private const val KEY_LAST_AUTO_CHECK_MS = "iptv_remote_profile_auto_sync_last_check_ms"
    /**
     * Remote updatedAtMs last restored by this manager. It is compared with the summary version to
     * avoid repeating a restore, and it is reported in 304 results.
     */
    private const val KEY_LAST_AUTO_REMOTE_UPDATED_MS = "iptv_remote_profile_auto_sync_last_remote_updated_ms"

    /**
     * The account counts as ready only if the managed flag is true, the trimmed client id is
     * non-blank, and at least one of the session or account tokens is non-blank. For example, a
     * managed account with a client id and only an account token returns true.
     */
    internal fun hasRemoteAccount(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("iptv_remote_managed", false)) return false
        if (prefs.getString("iptv_remote_client_id", "").orEmpty().trim().isBlank()) return false
        val sessionToken = prefs.getString("iptv_remote_session_token", null).orEmpty().trim()
        val accountToken = prefs.getString("account_token", null).orEmpty().trim()
        return sessionToken.isNotBlank() || accountToken.isNotBlank()
    }

    /**
     * Clears both startup gates. Every return path of pullForAlreadyConnectedAccount calls this,
     * including the catch, so auto-sync and backups are not left blocked.
     */
    internal fun releaseStartupGate(context: Context) {
        ProfileDataSyncManager.setAutoSyncBlocking(context, false)
        ProfileDataSyncManager.setBackupSuspended(context, false)
    }

    /**
     * Après la levée du drapeau "sauvegarde-effacée" : envoie le paquet puis
     * les préférences TV du profil actif. Retourne vrai si le paquet est parti.
     */
    internal suspend fun pushAfterDeletionFlagLifted(context: Context): Boolean {
        // A throwing package push counts as not pushed, and the TV preferences push below still
        // runs either way.
        val pushed = runCatching {
            ProfileDataSyncManager.pushIfDue(context, ignoreInterval = true)
        }.getOrDefault(false)
        pushTvPreferencesNow(context)
        return pushed
    }

    /**
     * Envoie immédiatement les préférences TV du profil actif.
     * Ne fait rien si aucun profil actif n'est encore mémorisé.
     */
    internal suspend fun pushTvPreferencesNow(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val profileId = prefs.getString("active_user_profile_id", null)
            ?.trim().orEmpty()
        if (profileId.isBlank()) {
            Log.i(TAG, "preferences TV : aucun profil actif memorise, envoi au prochain passage dans un profil (marquees a envoyer)")
            return
        }
        // Failures of this forced TV preferences push are swallowed, so they never abort the
        // caller's result.
        runCatching {
            TvPreferencesSyncManager.pushIfDue(
                context = context,
                profileId = profileId,
                force = true
            )
        }
    }

    /**
     * Arme les verrous de démarrage quand un compte distant est prêt ; ils sont
     * libérés ensuite par [pullForAlreadyConnectedAccount]. Retourne vrai si un
     * compte distant est prêt.
     */
    fun prepareProcessStart(context: Context): Boolean {
        // Both gates follow account readiness: they are armed when the account is ready and
        // released otherwise, so when this returns true a later pull has to release them.
        val hasAccount = hasRemoteAccount(context)
        // This is read only for the startup log line.
        val wasRemotePackageDeleted = ProfileDataSyncManager.wasRemotePackageDeleted(context)
        Log.i(
            TAG,
            "demarrage: compte distant pret=$hasAccount sauvegardeEffaceeLocalement=$wasRemotePackageDeleted"
        )
        ProfileDataSyncManager.setAutoSyncBlocking(context, hasAccount)
        ProfileDataSyncManager.setBackupSuspended(context, hasAccount)
        return hasAccount
    }

    /** Arme les verrous seulement si le compte était connecté à l'ouverture et reste prêt. */
    fun prepareStartup(context: Context, accountWasConnectedAtAppStart: Boolean) {
        // An account connected only after launch never arms the gates, because
        // pullForAlreadyConnectedAccount skips it and releases them anyway.
        if (accountWasConnectedAtAppStart && hasRemoteAccount(context)) {
            ProfileDataSyncManager.setAutoSyncBlocking(context, true)
            ProfileDataSyncManager.setBackupSuspended(context, true)
        } else {
            ProfileDataSyncManager.setAutoSyncBlocking(context, false)
            ProfileDataSyncManager.setBackupSuspended(context, false)
        }
    }

    /**
     * Holds the mutex for the whole pull so concurrent automatic syncs run one after another. It
     * runs on the IO dispatcher and returns a result instead of throwing, because any Throwable
     * becomes an exception_ skip reason.
     */
    suspend fun pullForAlreadyConnectedAccount(
        context: Context,
        accountWasConnectedAtAppStart: Boolean
    ): ProfileDataAutoSyncResult = withContext(Dispatchers.IO) {
        // The lock is taken before try, so the finally only unlocks a mutex this call actually
        // holds.
        mutex.lock()
        try {
            val appPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (!accountWasConnectedAtAppStart) {
                releaseStartupGate(context)
                return@withContext skip("account_not_connected_at_app_start")
            }
            if (!hasRemoteAccount(context)) {
                releaseStartupGate(context)
                return@withContext skip("remote_account_not_ready")
            }

            // Only playlists with a non-blank id, server, username and password count. They also
            // limit which subscription id a remote package may resolve to.
            val subscriptions = XtreamPlaylists.load(appPrefs)
                .filter { playlist ->
                    playlist.id.isNotBlank() &&
                        playlist.server.isNotBlank() &&
                        playlist.username.isNotBlank() &&
                        playlist.password.isNotBlank()
                }
            if (subscriptions.isEmpty()) {
                releaseStartupGate(context)
                return@withContext skip("no_configured_subscription")
            }

            // Sauvegarde automatique suspendue pendant la lecture du paquet distant.
            ProfileDataSyncManager.setBackupSuspended(context, true)

            // Drapeau "sauvegarde-effacée" : on oublie l'ETag mémorisé pour obtenir
            // une réponse complète plutôt qu'un 304.
            val remotePackageWasDeleted = ProfileDataSyncManager.wasRemotePackageDeleted(context)
            if (remotePackageWasDeleted) {
                ProfileDataSyncManager.clearConditionalEtag(context)
            }

            // Lecture conditionnelle du résumé distant ; en cas d'échec : indisponible.
            val remoteFetch = runCatching {
                // Any thrown error becomes Unavailable, which the when below treats as a skip
                // without pushing.
                ProfileDataSyncManager.fetchRemoteSummaryConditional(context)
            }.getOrDefault(ProfileDataRemoteFetch.Unavailable)

            appPrefs.edit()
                .putLong(KEY_LAST_AUTO_CHECK_MS, System.currentTimeMillis())
                .apply()

            // There are three outcomes. NotModified may push local changes, Available falls
            // through to the summary checks below, and anything else releases the gates and skips.
            when (remoteFetch) {
                is ProfileDataRemoteFetch.NotModified -> {
                    // Paquet distant inchangé : on n'envoie que si le paquet local a changé.
                    releaseStartupGate(context)

                    // The gates are already released here, so the push below runs with backups no
                    // longer suspended.
                    val localPackageChanged =
                        ProfileDataSyncManager.shouldRefreshLocalPackage(context)
                    val pushed = if (localPackageChanged) {
                        runCatching { ProfileDataSyncManager.pushIfDue(context, ignoreInterval = true) }
                            .getOrDefault(false)
                    } else {
                        false
                    }

                    // remoteUpdatedAtMs reuses the last restored version, since this branch has no
                    // summary to read it from.
                    val result = ProfileDataAutoSyncResult(
                        restored = false,
                        pushed = pushed,
                        skippedReason = if (localPackageChanged) "remote_unchanged_local_refreshed" else "remote_unchanged_304",
                        remoteUpdatedAtMs = appPrefs.getLong(KEY_LAST_AUTO_REMOTE_UPDATED_MS, 0L)
                    )
                    logResult(result)
                    return@withContext result
                }

                is ProfileDataRemoteFetch.Available -> Unit

                else -> {
                    // Résumé distant indisponible : on ne pousse rien à l'aveugle.
                    releaseStartupGate(context)
                    return@withContext skip("remote_summary_unavailable")
                }
            }

            // The cast is safe because the when above returns on every branch except Available.
            val remoteFetchAvailable = remoteFetch as ProfileDataRemoteFetch.Available
            val summary = remoteFetchAvailable.summary

            // LIFT requires summary.exists. When the package is gone, the flag stays set, and the
            // no-package branch below refuses to push.
            val deletionFlagDecision =
                staleRemoteDeletionDecision(remotePackageWasDeleted, summary.exists)

            // Le serveur a un paquet vivant : le drapeau est levé et, si demandé,
            // les préférences TV sont marquées à envoyer.
            if (deletionFlagDecision.liftFlag) {
                ProfileDataSyncManager.clearStaleRemotePackageDeleted(context)
                Log.i(
                    TAG,
                    "drapeau sauvegarde-effacee leve : le serveur a un paquet vivant (version=${summary.updatedAtMs}) ; envois du paquet, des preferences TV et des reprises reactives"
                )
                if (deletionFlagDecision.markTvPreferencesDirty) {
                    TvPreferencesSyncManager.markDirty(context)
                    TvPreferencesSyncManager.markResumedAfterDeletionFlag()
                }
            }

            // With no remote package, a push happens only if the deleted flag is still clear, so a
            // package deleted on purpose is not re-created.
            if (!summary.exists) {
                releaseStartupGate(context)
                // Paquet effacé localement : on ne renvoie pas de paquet régénéré.
                if (ProfileDataSyncManager.wasRemotePackageDeleted(context)) {
                    return@withContext skip("remote_package_deleted_locally")
                }
                val pushed = runCatching {
                    ProfileDataSyncManager.pushIfDue(context, ignoreInterval = true)
                }.getOrDefault(false)
                val result = ProfileDataAutoSyncResult(
                    restored = false,
                    pushed = pushed,
                    skippedReason = if (pushed) "no_remote_package_local_pushed" else "no_remote_package",
                    remoteUpdatedAtMs = 0L
                )
                logResult(result)
                return@withContext result
            }

            // The summary's playlist id wins. When it is blank, the only configured subscription
            // is used; with two subscriptions and a blank id, the id stays blank and is
            // unresolved.
            val subscriptionId = summary.resolvedPlaylistId.ifBlank {
                subscriptions.singleOrNull()?.id.orEmpty()
            }
            // An id that is not among the usable subscriptions also counts as unresolved.
            if (subscriptionId.isBlank() || subscriptions.none { it.id == subscriptionId }) {
                releaseStartupGate(context)
                // Abonnement non résolu : le prochain passage refera une lecture complète.
                ProfileDataSyncManager.clearConditionalEtag(context)
                // When the flag has just been lifted, the package and TV preferences are still
                // pushed even though nothing is restored.
                if (deletionFlagDecision.forcePush) {
                    val pushed = pushAfterDeletionFlagLifted(context)
                    val result = ProfileDataAutoSyncResult(
                        restored = false,
                        pushed = pushed,
                        skippedReason = "subscription_not_resolved_deletion_flag_lifted",
                        remoteUpdatedAtMs = summary.updatedAtMs
                    )
                    logResult(result)
                    return@withContext result
                }
                return@withContext skip("subscription_not_resolved", summary.updatedAtMs)
            }

            // Version distante déjà restaurée ou envoyée : pas de nouvelle restauration,
            // le paquet local n'est renvoyé que s'il a changé.
            val sameRemotePackage =
                appPrefs.getLong(KEY_LAST_AUTO_REMOTE_UPDATED_MS, 0L) == summary.updatedAtMs ||
                    ProfileDataSyncManager.lastPushedRemoteUpdatedAtMs(context) == summary.updatedAtMs
            // The updatedAtMs > 0 check stops a version of 0 from matching the stored default of
            // 0, so such a summary goes on to a restore.
            if (sameRemotePackage && summary.updatedAtMs > 0L) {
                releaseStartupGate(context)
                // The fetched ETag is kept so the next check can get a 304 for this already known
                // version.
                ProfileDataSyncManager.persistConditionalEtag(context, remoteFetchAvailable.etag)
                val localPackageChanged =
                    ProfileDataSyncManager.shouldRefreshLocalPackage(context)
                val pushed = when {
                    // Drapeau levé : les préférences TV suivent même sans changement local.
                    deletionFlagDecision.forcePush ->
                        pushAfterDeletionFlagLifted(context)
                    localPackageChanged ->
                        runCatching { ProfileDataSyncManager.pushIfDue(context, ignoreInterval = true) }
                            .getOrDefault(false)
                    else -> false
                }
                // Reasons are chosen in this order: a lifted flag first, then a local refresh,
                // otherwise plain remote_known.
                val result = ProfileDataAutoSyncResult(
                    restored = false,
                    pushed = pushed,
                    skippedReason = when {
                        deletionFlagDecision.liftFlag -> "remote_known_deletion_flag_lifted"
                        localPackageChanged -> "remote_known_local_refreshed"
                        else -> "remote_known"
                    },
                    remoteUpdatedAtMs = summary.updatedAtMs
                )
                logResult(result)
                return@withContext result
            }

            // Téléchargement du corps et import local, sans tenir compte de l'intervalle.
            val restored = runCatching {
                // A thrown error and a restore reporting restored = false both lead to the failure
                // path below.
                ProfileDataSyncManager.restoreRemotePackage(
                    context = context
                )
            }.getOrNull()

            // The stored version is the body's remoteUpdatedAtMs when it is positive, otherwise
            // the summary's. For example, a body value of 0 and a summary value of 5000 store
            // 5000.
            if (restored != null && restored.restored) {
                appPrefs.edit()
                    .putLong(
                        KEY_LAST_AUTO_REMOTE_UPDATED_MS,
                        if (restored.remoteUpdatedAtMs > 0L) restored.remoteUpdatedAtMs else summary.updatedAtMs
                    )
                    .apply()

                // Version confirmée par le corps, sinon l'ETag reçu.
                val confirmedEtag = restored.remoteVersion.ifBlank { remoteFetchAvailable.etag.orEmpty() }
                ProfileDataSyncManager.persistConditionalEtag(context, confirmedEtag)
                // The gates are released after the restored version and ETag are stored, and
                // before the follow-up refreshes and push.
                releaseStartupGate(context)

                // The poster focus style is re-read because the import may have replaced the
                // active profile's data.
                PosterFocusStyle.refreshForActiveProfile(context)

                // Les profils ont changé : l'écran de choix est prévenu.
                PostLoginPickGate.signalProfilesExternallyUpdated()

                // Le paquet est régénéré avec les données réellement importées.
                ProfileDataSyncManager.markDirty(context)
                // ignoreInterval sends the regenerated package at once. A failure only sets pushed
                // to false.
                val pushed = runCatching {
                    ProfileDataSyncManager.pushIfDue(context, ignoreInterval = true)
                }.getOrDefault(false)

                // Only the TV preferences are pushed here, because the package push above has
                // already run.
                if (deletionFlagDecision.forcePush) {
                    pushTvPreferencesNow(context)
                }

                // logResult prints the empty reason as ok.
                val result = ProfileDataAutoSyncResult(
                    restored = true,
                    pushed = pushed,
                    skippedReason = if (deletionFlagDecision.liftFlag) "restored_deletion_flag_lifted" else "",
                    remoteUpdatedAtMs = summary.updatedAtMs
                )
                logResult(result)
                return@withContext result
            }

            // Import échoué : l'ETag est effacé pour que le prochain contrôle relise le paquet.
            releaseStartupGate(context)
            ProfileDataSyncManager.clearConditionalEtag(context)
            // Even after a failed import, a lifted flag still sends the local package and TV
            // preferences.
            if (deletionFlagDecision.forcePush) {
                val pushed = pushAfterDeletionFlagLifted(context)
                val result = ProfileDataAutoSyncResult(
                    restored = false,
                    pushed = pushed,
                    skippedReason = "restore_failed_deletion_flag_lifted",
                    remoteUpdatedAtMs = summary.updatedAtMs
                )
                logResult(result)
                return@withContext result
            }
            return@withContext skip("restore_failed", summary.updatedAtMs)
        } catch (e: Throwable) {
            // Any Throwable, cancellation included, releases the gates and becomes a skip named
            // after the exception class, for example exception_IOException.
            releaseStartupGate(context)
            return@withContext skip("exception_${e.javaClass.simpleName}")
        } finally {
            // The mutex is unlocked whichever return or catch leaves the block.
            mutex.unlock()
        }
    }

    /**
     * Builds a result with nothing restored or pushed and logs it, so each early return is logged
     * exactly once.
     */
    internal fun skip(reason: String, remoteUpdatedAtMs: Long = 0L): ProfileDataAutoSyncResult {
        val result = ProfileDataAutoSyncResult(false, false, reason, remoteUpdatedAtMs)
        logResult(result)
        return result
    }

    /**
     * A blank reason, which only the plain restore success produces, is printed as ok.
     */
    internal fun logResult(result: ProfileDataAutoSyncResult) {
        val reason = result.skippedReason.ifBlank { "ok" }
        Log.i(
            TAG,
            "sync auto: raison=$reason restauree=${result.restored} poussee=${result.pushed} versionDistante=${result.remoteUpdatedAtMs}"
        )
    }
}
