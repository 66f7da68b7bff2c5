/*
 * Memoizes the computed playback memory profile so that lookups made within three seconds of each
 * other reuse it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock

/** Cache court du profil mémoire de lecture (recalculé au-delà de [TTL_MS]). */
internal object PlaybackMemoryProfileCache {
    private const val TTL_MS = 3_000L

    @Volatile private var computedAtMs: Long = 0L
    @Volatile private var profile: PlaybackMemoryProfile? = null

    fun get(context: Context): PlaybackMemoryProfile {
        val now = SystemClock.elapsedRealtime()
        val cached = profile
        // Ages from 0 to TTL_MS inclusive reuse the profile; a negative age, from a stored
        // timestamp newer than now, forces a recompute.
        if (cached != null && now - computedAtMs in 0..TTL_MS) return cached
        return computePlaybackMemoryProfile(context).also { result ->
            profile = result
            computedAtMs = now
        }
    }
}
