/*
 * Supplies fixed French texts and the licence lines for the player info panel, and turns raw codec
 * names reported by the player into readable labels. The licence order follows the engine label.
 * Unknown codecs pass through unchanged, and missing ones become the not-provided text.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale

internal const val PLAYER_INFO_NOT_PROVIDED = "Non fourni par le lecteur"
internal const val PLAYER_INFO_VIDEO_BITRATE_TITLE = "Débit vidéo"
internal const val PLAYER_INFO_BUFFER_TITLE = "Buffer"

internal const val PLAYER_ENGINE_LABEL_ANDROID = "Android"

internal const val PLAYER_LICENCE_EXO = "ExoPlayer (Media3) · Apache 2.0"
internal const val PLAYER_LICENCE_VLC = "libVLC · FFmpeg · LGPL 2.1"

internal fun playerInfoLicenceLines(engine: String?): List<String> {
    // Only an engine label that starts with "Android" after trimming puts the ExoPlayer licence
    // first; null or any other label puts libVLC first.
    return if (engine?.trim()?.startsWith(PLAYER_ENGINE_LABEL_ANDROID) == true) {
        listOf(PLAYER_LICENCE_EXO, PLAYER_LICENCE_VLC)
    } else {
        listOf(PLAYER_LICENCE_VLC, PLAYER_LICENCE_EXO)
    }
}

/** Libellé codec depuis l'API lecteur uniquement (pas d'invention). */
internal fun formatPlayerCodec(raw: String?): String {
    // Null, blank or "-" after trimming all count as not provided.
    val c = raw?.trim()?.takeIf { it.isNotBlank() && it != "-" }
        ?: return PLAYER_INFO_NOT_PROVIDED
    // Matching ignores case, so "HEVC", "hevc" and "h265" all map to HEVC.
    val label = when (c.lowercase(Locale.US)) {
        "h265", "hevc" -> "HEVC"
        "h264", "avc1" -> "H.264"
        "mp4a" -> "AAC"
        "a52", "a52 " -> "AC3"
        "eac3", "eac-3" -> "E-AC3"
        "mpga", "mp3" -> "MP3"
        "opus" -> "Opus"
        else -> c
    }
    // When the label differs, the raw name is kept in parentheses: "avc1" gives "H.264 (avc1)",
    // while "HEVC" stays "HEVC" and an unknown "vp9" stays "vp9".
    return if (label == c) c else "$label ($c)"
}
