/*
 * Passes the host width and height to the session when bounded, and otherwise only logs that no
 * reference size exists.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.util.Log

private fun noteSubtitleReference(bounded: Boolean, session: VlcPlaybackSession, widthPx: Int, heightPx: Int) {
    if (bounded) {
        session.noteLiveHostGeometry(widthPx, heightPx)
    } else {
        Log.i("EricTV.Vlc", "VLC_SUBTITLE_WINDOW conteneur_non_borne : aucune taille de reference")
    }
}
