package com.callalor.tv.erictvinstaller.iptv

/** Libère le player puis LibVLC même si une exception survient sur l’une des étapes. */
internal fun attemptVlcNativeRelease(releasePlayer: () -> Unit, releaseLibVlc: () -> Unit): Boolean {
    val playerOk = runCatching(releasePlayer).isSuccess
    val vlcOk = runCatching(releaseLibVlc).isSuccess
    // True only when neither step threw; one failing step still gives false.
    return playerOk && vlcOk
}
