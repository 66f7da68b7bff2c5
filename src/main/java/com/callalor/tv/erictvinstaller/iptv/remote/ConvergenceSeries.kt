package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Une série d'envois en cours pour une consigne donnée. Tout est daté
 * en `Long` (ms).
 */
internal data class ConvergenceSeries(
    val subscriptionId: String,
    val token: String,
    val openedAtMs: Long,
    /** Index de la prochaine étape non essayée de la série. */
    val nextStep: Int = 0,
    /** Séquence de l'envoi en cours d'attente — 0 si rien n'est en attente. */
    val awaitingSeq: Long = 0,
    val awaitingStep: Int = -1,
    val awaitingSinceMs: Long = 0,
    val notLaunched: Int = 0,
)
