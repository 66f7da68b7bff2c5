/*
 * Keeps an audio delay in milliseconds, clamped to -1000..1000, in the shared "iptv_prefs" file
 * and in a process-wide cache, and passes it to a VLC player. delayMs reads storage only while the
 * cache is empty. setDelayMs fills the cache before it writes, so later reads skip storage.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import org.videolan.libvlc.MediaPlayer

object AudioSyncPreference {
    private const val PREFS_NAME = "iptv_prefs"
    private const val KEY_DELAY_MS = "audio_sync_delay_ms"

    const val MIN_DELAY_MS = -1_000L
    const val MAX_DELAY_MS = 1_000L

    @Volatile
    private var cachedDelayMs: Long? = null

    fun delayMs(context: Context): Long {
        cachedDelayMs?.let { return it }
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_DELAY_MS, 0L)
            .coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)
        cachedDelayMs = stored
        return stored
    }

    fun setDelayMs(context: Context, delayMs: Long) {
        // For example, 1500 becomes 1000 and -2500 becomes -1000 before it is cached and saved.
        val normalized = delayMs.coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)
        cachedDelayMs = normalized
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_DELAY_MS, normalized)
            .apply()
    }

    fun applyStored(context: Context, player: MediaPlayer?) {
        applyTo(player, delayMs(context))
    }

    // VLC expects the audio delay in microseconds.
    fun applyTo(player: MediaPlayer?, delayMs: Long): Boolean = runCatching {
        // The result is false for a null player, a false return from setAudioDelay, or any thrown
        // exception.
        player?.setAudioDelay(VlcOpenSlesAudioOutput.vlcAudioDelayMs(delayMs) * 1_000L) == true
    }.getOrDefault(false)
}
