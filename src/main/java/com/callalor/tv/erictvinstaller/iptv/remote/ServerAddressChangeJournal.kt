package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.SharedPreferences
import android.util.Log

/**
 * Journalise les changements d'adresse serveur de l'abonnement actif. La dernière
 * valeur mémorisée est transmise à [ServerAddressJournalPolicy], qui décide s'il y a
 * lieu d'écrire une ligne.
 */
object ServerAddressChangeJournal {
    /** Clé de préférence de la dernière valeur journalisée. */
    const val KEY_LAST_JOURNALED = "server_addr_journal_last"

    /** Chemin utilisé quand l'appelant ne connaît pas l'origine du changement. */
    const val PATH_UNIDENTIFIED = "constaté par la boucle d'adresses, chemin non identifié"

    private const val TAG = "EricTV.Voyage"

    /**
     * Retourne true si un changement d'adresse a été constaté. Sans [knownServer]
     * fourni pour l'abonnement actif, l'hôte est lu dans [ActivePlaylistCache].
     */
    @Synchronized
    fun noteIfChanged(
        prefs: SharedPreferences,
        path: String,
        knownPreviousServer: String? = null,
        knownSubscriptionId: String? = null,
        knownServer: String? = null,
    ): Boolean {
        val subscriptionId = prefs.getString("xtream_active_profile_id", null)?.trim().orEmpty()
        if (subscriptionId.isBlank()) return false // sans abonnement actif : rien à journaliser

        // knownServer is used only when knownSubscriptionId, once trimmed, matches the active
        // subscription; otherwise the cache is read.
        val server = when {
            // Hôte fourni pour l'abonnement actif : utilisé tel quel.
            knownServer != null && knownSubscriptionId?.trim() == subscriptionId -> knownServer
            // Sinon, hôte de la playlist active en cache si elle correspond à l'abonnement.
            else -> runCatching {
                // Any cache failure becomes an empty server instead of aborting the note.
                ActivePlaylistCache.shared.active(prefs)
                    ?.takeIf { it.id == subscriptionId }?.server
            }.getOrNull()
        }.orEmpty()
        val last = prefs.getString(KEY_LAST_JOURNALED, null)
        // A null decision means nothing is stored and false is returned.
        val decision = ServerAddressJournalPolicy.decide(
            lastStored = last,
            subscriptionId = subscriptionId,
            server = server,
            path = path,
            knownPreviousServer = knownPreviousServer,
        ) ?: return false
        // Writes only when the stored value differs, so repeated calls with the same state cause
        // no preference write.
        if (decision.stored != last) {
            prefs.edit().putString(KEY_LAST_JOURNALED, decision.stored).apply()
        }
        decision.journalLine?.let { Log.i(TAG, it) }
        return decision.changed
    }

}
