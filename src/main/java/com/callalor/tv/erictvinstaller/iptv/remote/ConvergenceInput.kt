package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Entrées observées de la convergence. Pure donnée.
 *
 * - [completedSeq]/[completedLaunched] : résultat du dernier envoi.
 * - [servedTravelActive] : état du mode Voyage observé côté serveur.
 *   Null si inconnu.
 * - [localTravelMode] : consigne locale du mode Voyage, null si inconnue.
 */
internal data class ConvergenceInput(
    val nowMs: Long,
    val subscriptionId: String,
    val token: String,
    val servedScope: String,
    val localTravelMode: Boolean?,
    val trigger: Boolean,
    val completedSeq: Long,
    val servedTravelActive: Boolean? = null,
    val completedLaunched: Boolean = true,
)
