package com.callalor.tv.erictvinstaller.iptv

/**
 * Précharge la lecture UHD (voir UhdPlaybackCompatibility) depuis IptvMainActivity.onCreate().
 *
 * Tout est protégé par Throwable : un échec est ignoré.
 */
internal fun IptvMainActivity.prewarmUhdPlayback() {
    // Catching Throwable also swallows Errors, so a failed prewarm never aborts onCreate.
    try {
        UhdPlaybackCompatibility.prewarm()
    } catch (_: Throwable) {
        // Jamais bloquant
    }
}
