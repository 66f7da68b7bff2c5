/*
 * Holds the constants and small functions that tune the ExoPlayer engine: TS extractor mode and
 * flags, buffer durations and byte targets, timeouts, retry count, tick interval, frame rate
 * strategy and decoder fallback. targetBufferBytes picks 16 MiB instead of 32 MiB on low-RAM Fire
 * TV or low-heap devices. liveTsFieldPairsEnabled always returns true and logs the pairing state,
 * device model and Fire OS quirk the first time it is called.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.Build
import android.util.Log
import androidx.media3.common.C
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor

/**
 * Centralized ExoPlayer live policy.
 */
object ExoLivePolicy {
    const val LOG_TAG = "EricTV.Vlc"
    const val HLS_ENABLED = true
    /**
     * TS demuxer:
     *  - MODE_MULTI_PMT.
     *  - Flags: non-IDR keyframes allowed, access unit detection, splice info stream ignored.
     */
    const val TS_EXTRACTOR_MODE = TsExtractor.MODE_MULTI_PMT
    /**
     * The three payload reader flags are combined with bitwise or into a single flag value.
     */
    const val TS_EXTRACTOR_FLAGS =
        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
            DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes; the low-RAM target is half of that.
     */
    const val TARGET_BUFFER_BYTES = 32 * 1024 * 1024
    const val TARGET_BUFFER_BYTES_LOW_RAM = 16 * 1024 * 1024

    /** Toujours actif ; journalise une seule fois l'état des paires de champs. */
    fun liveTsFieldPairsEnabled(): Boolean {
        // Only the first call logs, because the flag is set before logging.
        if (!fieldPairsLogged) {
            fieldPairsLogged = true
            Log.i(
                LOG_TAG,
                "EXO_FIELD_PAIRS on pairs=${if (liveTsPairFields()) "on" else "off"} " +
                    "model=${Build.MODEL} fireos6=${FireOsSurfaceQuirk.active}",
            )
        }
        return true
    }

    /** Appariement des champs en TS live (toujours actif). */
    fun liveTsPairFields(): Boolean = true

    @Volatile
    private var fieldPairsLogged = false

    /**
     * Both device checks are read on every call, so the answer follows DeviceProfile at the time
     * the player is built.
     */
    fun targetBufferBytes(): Int = if (DeviceProfile.isLowRamFireTv() || DeviceProfile.isLowHeapBox()) {
        TARGET_BUFFER_BYTES_LOW_RAM
    } else {
        TARGET_BUFFER_BYTES
    }
    const val PRIORITIZE_TIME_OVER_SIZE = false
    /**
     * Min and max are equal, so the live buffer aims to stay at about 20 s of media.
     */
    const val MIN_BUFFER_MS = 20_000
    const val MAX_BUFFER_MS = 20_000
    const val RELEASE_TIMEOUT_MS = 1000L
    const val MEDIACODEC_ASYNC_QUEUEING = false
    const val LIVE_TS_ONE_FIELD_PER_BUFFER_FIRE_OS6 = false
    fun androidAudioDelayEnabled(): Boolean = true
    const val DETACH_SURFACE_TIMEOUT_MS = 500L
    const val FALLBACK_SURFACE_GUARD_ALL_LIVE_LAUNCHES = false
    const val FALLBACK_SURFACE_POLL_MS = 16L
    const val LAUNCH_LATCH_MS = 2500L
    const val FIRE_OS6_SURFACE_WORKAROUND_MAX_SDK = 25
    const val MAX_WARM_RESUME_MS = 8_000L
    /**
     * Playback starts once 1.5 s is buffered, and after a stall once 2.5 s is buffered; both stay
     * below the 20 s minimum.
     */
    const val BUFFER_FOR_PLAYBACK_MS = 1_500
    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_500
    const val HTTP_CONNECT_TIMEOUT_MS = 8_000
    const val HTTP_READ_TIMEOUT_MS = 8_000
    /**
     * Used by both the live and HLS load error policies in the engine.
     */
    const val HTTP_MIN_LOADABLE_RETRY_COUNT = 2
    /**
     * Interval for the engine's live position tick.
     */
    const val BUFFERING_TICK_MS = 400L
    /** Pas de changement de fréquence d'affichage. */
    const val VIDEO_CHANGE_FRAME_RATE_STRATEGY =
        C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
    const val DECODER_FALLBACK = true
    const val FALLBACK_SURFACE_WAIT_MAX_MS = 1500L
}
