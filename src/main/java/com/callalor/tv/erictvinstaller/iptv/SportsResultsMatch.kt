package com.callalor.tv.erictvinstaller.iptv

/**
 * Only the first seven fields are required; the rest default to empty strings or null when the
 * feed lacks them.
 */
data class SportsResultsMatch(
    val id: String,
    val status: SportsResultsStatus,
    val statusLabel: String,
    val clockLabel: String,
    val channelName: String,
    val home: SportsResultsTeam,
    val away: SportsResultsTeam,
    /** Nom de la compétition / épreuve. */
    val title: String = "",
    /** Horaire de début en epoch millisecondes, `null` quand il est inconnu. */
    val startMs: Long? = null,
    /** Affiche optionnelle de la compétition. */
    val imageUrl: String = "",
    /** Lien du flux vidéo associé au match, vide si aucun. */
    val videoUrl: String = "",
    val indicativeChannel: String = "",
    /** Identifiant de notification du match (`ci` du flux). */
    val pushId: String = "",
)
