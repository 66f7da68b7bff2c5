package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Restaure l'indication de focus sur la bande-annonce après la fin de la lecture vidéo.
 *
 * Ne fait rien si [trailerPlaybackExitNonce] n'est pas positif, si aucune bande-annonce n'a été
 * ouverte ([lastOpenedTrailerKey] vaut null) ou si la clé est vide.
 *
 * Paramètres :
 * - [trailerPlaybackExitNonce]    compteur de sorties de la lecture vidéo.
 * - [lastOpenedTrailerKey]        dernière clé de bande-annonce ouverte.
 * - [trailerReturnFocusKey]       reçoit la clé de la bande-annonce à refocaliser.
 * - [trailerReturnFocusNonce]     incrémenté pour signaler la demande de focus.
 */
internal suspend fun restoreTrailerReturnFocus(
    trailerPlaybackExitNonce: Int,
    lastOpenedTrailerKey: MutableState<String?>,
    trailerReturnFocusKey: MutableState<String?>,
    trailerReturnFocusNonce: MutableIntState,
) {
    // A nonce of 0 or less changes nothing.
    if (trailerPlaybackExitNonce <= 0) return
    // Null, empty or whitespace-only keys stop here, leaving trailerReturnFocusKey and its nonce
    // unchanged.
    val stored = lastOpenedTrailerKey.value?.takeIf { it.isNotBlank() } ?: return
    trailerReturnFocusKey.value = stored
    // The nonce rises even when the key equals the previous one, so each exit reads as a new
    // request, e.g. 3 becomes 4.
    trailerReturnFocusNonce.intValue = trailerReturnFocusNonce.intValue + 1
}
