package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log

/**
 * Exécute un cycle par famille pour le clientId courant. Un échec d'une famille est journalisé
 * et ne bloque pas les autres.
 * Appelle ProfileSyncV2Families.familyCycle.
 */
internal suspend fun familyCycleBlock(app: Context, forcePull: Boolean) {
        val prefs = ProfileSyncV2Manager.mainPrefs(app)
        val clientId = prefs.getString("iptv_remote_client_id", "")?.trim().orEmpty()
        // No client id: nothing to sync.
        if (clientId.isBlank()) return
        var anyChanged = false
        for (family in ProfileSyncV2Families.FAMILIES) {
            // A failing family counts as unchanged and the loop goes on to the next.
            val familyChanged = runCatching {
                // Rafraîchit l'échantillon de référence tant qu'aucune famille n'a changé.
                ProfileSyncV2Families.familyCycle(
                    app,
                    clientId,
                    family,
                    forcePull,
                    refreshBaselineSample = !anyChanged,
                )
            }
                .onFailure { e -> Log.i("EricTV.SyncV2Fam", "cycle famille $family echoue: ${SyncFailureDescriber.describe(e)}") }
                .getOrDefault(false)
            // Once any family has changed, later families skip the baseline refresh.
            anyChanged = anyChanged || familyChanged
        }
}
