package com.callalor.tv.erictvinstaller.iptv

/**
 * Namespace de cache AI par playlist.
 *
 * Clé = `"$clientId|$playlistId"` : isolation par playlist (playlist A ne
 * lit/n'écrit jamais le cache de B, même sous le même profil AI). Quand `playlistId`
 * est vide/blanc, la clé reste STRICTEMENT `clientId`.
 */
internal object AiCacheScope {
    /**
     * @param clientId clé du profil AI.
     * @param playlistId id de la playlist, ou `""` pour le scope profil seul.
     */
    fun value(clientId: String, playlistId: String): String {
        val cid = clientId.trim()
        val pid = playlistId.trim()
        // Both ids are trimmed first, so (" c1 ", " p9 ") gives "c1|p9" and (" c1 ", "  ") gives
        // "c1".
        return if (pid.isBlank()) cid else "$cid|$pid"
    }
}
