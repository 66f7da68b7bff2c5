package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataRemoteSummary

/**
 * État du choix de compte après login et propagation de l'ID de compte choisi.
 */
object PostLoginPickGate {
    /** Dernier compte explicitement choisi. */
    @Volatile
    var pickedPlaylistId: String = ""

    /** Compte choisi pour la session courante (distinct de [pickedPlaylistId]). */
    @Volatile
    var sessionPickedPlaylistId: String = ""

    /** Compte suivi par la page Recherche (état observable). */
    var pageFollowPlaylistId by mutableStateOf("")

    /** Vrai pendant le choix de compte post-login. */
    @Volatile
    var postLoginSessionPick: Boolean = false

    /** Sync arrière-plan reportée. */
    @Volatile
    var deferBackgroundSync: Boolean = false

    /** Autorise la restauration distante automatique. */
    @Volatile
    var autoRestoreEligible: Boolean = false

    /** Résumé distant en attente de restauration (état observable). */
    var pendingRestoreSummary by mutableStateOf<ProfileDataRemoteSummary?>(null)

    /** Compteur incrémenté par [signalProfilesExternallyUpdated] pour signaler un changement de profils. */
    var profilesExternallyUpdated by mutableIntStateOf(0)

    fun signalProfilesExternallyUpdated() {
        // Each call gives a new value, so observers see every signal, even repeated ones.
        profilesExternallyUpdated += 1
    }

    /**
     * Vérifie que [summary] correspond au compte [playlist] (évite d'appliquer
     * les données d'un autre compte).
     */
    fun summaryMatchesPlaylist(
        summary: ProfileDataRemoteSummary,
        playlist: XtreamPlaylist,
        allPlaylists: List<XtreamPlaylist> = emptyList()
    ): Boolean {
        // A summary with no account id or name at all matches any playlist.
        if (
            summary.resolvedPlaylistId.isBlank() &&
            summary.savedSubscriptionId.isBlank() &&
            summary.savedSubscriptionName.isBlank() &&
            summary.savedSubscriptionRawName.isBlank()
        ) return true

        // 1. Match exact sur ID (prioritaire)
        if (
            summary.resolvedPlaylistId == playlist.id ||
            (summary.savedSubscriptionId.isNotBlank() && summary.savedSubscriptionId == playlist.id)
        ) return true

        // 2. Si l'ID du résumé désigne un autre compte de la liste, on rejette
        //    même si le nom brut est identique (deux comptes peuvent porter le même nom brut).
        val targetPlaylist = allPlaylists.firstOrNull {
            it.id == summary.resolvedPlaylistId ||
            (summary.savedSubscriptionId.isNotBlank() && it.id == summary.savedSubscriptionId)
        }
        // The name fallback is only reached when no other playlist in allPlaylists carries the
        // summary's id. With the default empty list, it always falls through to names.
        return when {
            // Compte cible trouvé avec un ID qui ne matche pas le compte actif → rejet.
            targetPlaylist != null && targetPlaylist.id != playlist.id -> false
            // Pas de compte cible → on compare les noms.
            else -> when {
                // The display name is tried first, then the raw name. Both are trimmed and
                // compared ignoring case.
                summary.savedSubscriptionName.isNotBlank() &&
                    summary.savedSubscriptionName.trim().equals(playlist.name.trim(), ignoreCase = true) -> true
                summary.savedSubscriptionRawName.isNotBlank() &&
                    summary.savedSubscriptionRawName.trim().equals(playlist.rawName.trim(), ignoreCase = true) -> true
                else -> false
            }
        }
    }
}
