package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Result of one convergence pass: the state to keep, events to log, any send.
 */
internal data class ConvergenceOutcome(
    val state: ConvergenceState,
    /** Événements à journaliser. */
    val journal: List<String>,
    /** Envoi à effectuer, ou null s'il n'y a rien à envoyer. */
    val request: ConvergenceRequest?,
)
