package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Réponse retournée après le POST de lecture distante.
 */
internal data class PlaybackPostAck(
    val payload: RemotePlaybackPayload,
)
