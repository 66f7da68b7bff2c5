package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataAutoSyncManager

/** Fin de la restauration des données de profil : la sauvegarde reprend une fois l'accueil prêt. */
internal class AppRootProfileRestoreActions(
    private val context: Context,
) {
    /**
     * Lifts the startup gate (auto-sync blocking, suspended backup) once the home is shown, unless
     * a restore pull still holds the auto-sync lock; that pull releases the gate itself when it ends.
     */
    fun releaseProfileDataBackupAfterHomeReady(reason: String) {
        if (ProfileDataAutoSyncManager.mutex.isLocked) return
        ProfileDataAutoSyncManager.releaseStartupGate(context)
        Log.i("EricTV.Sauvegarde", "sauvegarde du profil reprise ($reason)")
    }
}
