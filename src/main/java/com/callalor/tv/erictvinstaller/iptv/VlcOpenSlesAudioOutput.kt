package com.callalor.tv.erictvinstaller.iptv

/**
 * Décalage audio de la sortie VLC : le décalage choisi ([AudioSyncPreference], en ms, positif = son
 * retardé) tel que VLC l'applique, borné à la plage de la préférence.
 */
internal object VlcOpenSlesAudioOutput {
    fun vlcAudioDelayMs(delayMs: Long): Long =
        delayMs.coerceIn(AudioSyncPreference.MIN_DELAY_MS, AudioSyncPreference.MAX_DELAY_MS)
}
