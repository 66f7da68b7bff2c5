package com.callalor.tv.erictvinstaller.iptv

/** Remet à zéro l'horodatage de la dernière touche utilisateur en mini-mode. */
internal suspend fun resetReplayLastUserKey(isInMiniMode: Boolean, replayLastUserKeyAt: LongArray) {
    // Outside mini-mode the stored timestamp is left untouched.
    if (isInMiniMode) replayLastUserKeyAt[0] = 0L
}
