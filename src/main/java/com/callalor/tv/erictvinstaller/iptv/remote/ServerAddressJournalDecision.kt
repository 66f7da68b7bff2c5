package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Décision du journal pour une adresse : la ligne d'événement à écrire,
 * et la valeur à mémoriser pour les décisions suivantes. [journalLine] nulle
 * s'il n'y a pas de basculement à journaliser.
 */
internal data class ServerAddressJournalDecision(
    val journalLine: String?,
    val stored: String
) {
    /**
     * True exactly when a line is to be written; stored holds the new key either way.
     */
    val changed: Boolean get() = journalLine != null
}
