package com.callalor.tv.erictvinstaller.iptv

/** Etat partage : lecture plein ecran active. Volatile = une lecture fraiche a chaque acces. */
object PlaybackActivityGate {
    /**
     * Volatile gives visibility only. A read-modify-write of this flag is not atomic.
     */
    @Volatile
    var fullscreenPlaybackActive: Boolean = false
}
