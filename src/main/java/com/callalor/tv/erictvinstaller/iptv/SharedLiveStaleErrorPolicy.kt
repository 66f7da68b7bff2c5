package com.callalor.tv.erictvinstaller.iptv

/** Filtre les callbacks d'erreur tardifs de la chaîne précédente, qui doivent être ignorés. */
object SharedLiveStaleErrorPolicy {
    /**
     * An error is stale only while a request is pending, its play job is running, and no launch
     * has occurred since the request, so the stamps are equal.
     */
    fun errorIsFromPreviousChannel(
        requestedKeyPending: Boolean,
        playJobActive: Boolean,
        launchStampAtRequest: Long,
        launchStampNow: Long,
    ): Boolean = requestedKeyPending && playJobActive && launchStampNow == launchStampAtRequest
}
