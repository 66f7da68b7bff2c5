package com.callalor.tv.erictvinstaller.iptv

import android.util.Log

/**
 * Relais catch-up mis de côté par une session qui se ferme : gardés tant que le prochain élément
 * est un replay du même programme ([expectNext]), qui peut reprendre celui de la même adresse.
 */
internal object CatchupRelayRegistry {
    private val parked = mutableListOf<Pair<String, CatchupTsRelayCore>>()
    @Volatile private var expectedProgramKey: String? = null

    fun expectNext(programKey: String?) {
        expectedProgramKey = programKey
    }

    /**
     * Garde [relay] quand le prochain élément est un replay du même programme (un changement de
     * programme a tout fermé) ; faux quand rien ne l'attend (à fermer).
     */
    @Synchronized fun park(relay: CatchupTsRelayCore): Boolean {
        val key = expectedProgramKey
        if (key == null || !relay.parkable) return false
        parked += key to relay
        return true
    }

    /** Le relais gardé pour [sourceUrl], retiré du registre. */
    @Synchronized fun take(sourceUrl: String): CatchupTsRelayCore? =
        parked.firstOrNull { it.second.sourceUrl == sourceUrl && !it.second.isClosed }?.also { parked.remove(it) }?.second

    @Synchronized fun closeAll(reason: String) {
        if (parked.isNotEmpty()) Log.i("EricTV.Vlc", "CATCHUP_RELAY_CLOSE_ALL raison=$reason relais=${parked.size}")
        parked.forEach { it.second.close(reason) }
        parked.clear()
    }
}
