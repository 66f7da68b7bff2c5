package com.callalor.tv.erictvinstaller.iptv

/**
 * Noms de profils que le serveur connaît pour [playlist] dans [namesBySubscriptionKey] (clé :
 * l'identifiant de l'abonnement). [playlists] : la liste où la carte est montrée.
 */
internal fun serverHistoryNamesFor(
    namesBySubscriptionKey: Map<String, List<String>>,
    playlist: XtreamPlaylist,
    playlists: List<XtreamPlaylist>,
): List<String> =
    namesBySubscriptionKey[playlist.id.trim()].orEmpty().map { it.trim() }.distinct()
