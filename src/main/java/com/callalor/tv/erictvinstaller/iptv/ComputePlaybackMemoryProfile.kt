package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/**
 * Profil mémoire de lecture d'après la bande de la mémoire lue maintenant : RED et CRITICAL
 * donnent AGGRESSIVE, ORANGE BALANCED, GREEN et UNKNOWN RELAXED.
 */
internal fun computePlaybackMemoryProfile(context: Context): PlaybackMemoryProfile {
    val tier = when (PlaybackSafeMemoryPolicy.band(PlaybackSafeMemoryTrimCoordinator.readSample(context))) {
        PlaybackSafeMemoryBand.CRITICAL, PlaybackSafeMemoryBand.RED -> PlaybackMemoryTier.AGGRESSIVE
        PlaybackSafeMemoryBand.ORANGE -> PlaybackMemoryTier.BALANCED
        PlaybackSafeMemoryBand.GREEN, PlaybackSafeMemoryBand.UNKNOWN -> PlaybackMemoryTier.RELAXED
    }
    return PlaybackMemoryProfile(
        tier = tier,
        clearContentCaches = tier != PlaybackMemoryTier.RELAXED,
        clearCoilMemoryCache = tier == PlaybackMemoryTier.AGGRESSIVE,
        shedHomeBackdropWhileFullscreen = tier != PlaybackMemoryTier.RELAXED
    )
}
