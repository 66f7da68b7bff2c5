/*
 * Both actions first check from prefs that an account is connected, then run the remote call on
 * Dispatchers.IO inside runCatching, and turn every outcome into the message to display. Profiles
 * and the config snapshot are reloaded only after a restore that reports restored = true.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataSyncManager
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import com.callalor.tv.erictvinstaller.iptv.remote.restoreRemotePackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * « Données du profil » du portail : sauvegarde immédiate sur le compte (envoi complet par
 * [ProfileDataSyncManager.pushInternal]) et restauration de la sauvegarde du compte
 * ([restoreRemotePackage]), après quoi les profils et abonnements sont relus. Chaque action renvoie
 * le message à montrer.
 */
internal class AppRootProfileDataActions(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val reloadConfigSnapshot: () -> Unit,
    private val reloadProfiles: () -> Unit,
) {
    /**
     * The account counts as connected only when the remote-managed flag is true and a non-blank
     * client id is stored. Missing keys default to false and null, which both fail the check.
     */
    private fun accountConnected(): Boolean =
        prefs.getBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, false) &&
            !prefs.getString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, null).isNullOrBlank()

    suspend fun backupNow(): String {
        if (!accountConnected()) return "Connectez votre compte pour sauvegarder les profils."
        val result = withContext(Dispatchers.IO) {
            // The backup suspension is cleared before the push. It stays cleared even if the push
            // then fails.
            ProfileDataSyncManager.setBackupSuspended(context, false)
            // If the push throws, runCatching turns it into null, and the elvis below then returns
            // the failure text.
            runCatching { ProfileDataSyncManager.pushInternal(context, forceFullPush = true, allowNoopCommit = false) }.getOrNull()
        } ?: return "La sauvegarde a échoué."
        // When the result is not ok, the manager's own message is shown as it is.
        return if (result.ok) "Sauvegarde enregistrée (${result.profileCount} profil(s))." else result.message
    }

    suspend fun restoreNow(): String {
        if (!accountConnected()) return "Connectez votre compte pour restaurer les profils."
        val result = withContext(Dispatchers.IO) {
            // An exception ends the action with the failure text. A null result or restored =
            // false gives "no backup" instead.
            runCatching { ProfileDataSyncManager.restoreRemotePackage(context, explicitRestore = true) }
        }.getOrElse { return "La restauration a échoué." }
        if (result == null || !result.restored) return "Aucune sauvegarde à restaurer."
        // These reloads run only after a real restore, so a restore that finds nothing leaves the
        // shown profiles untouched.
        reloadProfiles()
        reloadConfigSnapshot()
        return "Sauvegarde restaurée (${result.profileCount} profil(s))."
    }
}
