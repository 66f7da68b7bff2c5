/*
 * Reselects the first audio track with a non-blank id and logs whether one was found, with the
 * delay. It then reapplies the stored audio sync, except for trailers.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

private fun reselectAudioTrack(
    session: VlcPlaybackSession,
    p: MediaPlayer,
    audioDeferMs: Long,
) {
    // Does nothing once the session is released or abandoned after a native hang.
    if (session.released || session.abandonedAfterNativeHang) return
    // Exceptions from the native calls are caught here and never rethrown.
    runCatching {
        val audioId = p.getTracks(IMedia.Track.Type.Audio).orEmpty().toList()
            .mapNotNull { it?.id?.takeIf { id -> id.isNotBlank() } }
            .firstOrNull()
        audioId?.let { p.selectTrack(it) }
        Log.i(
            "EricTV.Vlc",
            "VLC_SON_DIFFERE reselection type=${session.contentTypeHintMode} piste=${audioId != null} " +
                "apres_ms=$audioDeferMs",
        )
        if (session.contentTypeHintMode != "TRAILER") {
            AudioSyncPreference.applyStored(session.appContext, p)
        }
    }
}
