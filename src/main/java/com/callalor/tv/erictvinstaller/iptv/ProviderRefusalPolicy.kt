package com.callalor.tv.erictvinstaller.iptv

/**
 * True only in live mode for statuses 400..599 inclusive; anything below 400 never counts.
 */
object ProviderRefusalPolicy {
    /** Les réponses 4xx/5xx en mode Live sont journalisées comme refus du provider. */
    fun logLiveLoadRefusal(liveMode: Boolean, httpStatus: Int): Boolean =
        liveMode && httpStatus in 400..599
}
