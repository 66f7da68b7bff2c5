/*
 * Holds the shared live player's tuning as compile-time constants, which Kotlin inlines at each
 * use site, so changing one means rebuilding the callers. Its one runtime decision is whether live
 * frame-rate matching may run on this device. The user preference is read first, and only its
 * automatic mode consults DeviceProfile and an allow-list of Build.MODEL values.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Build
import java.util.Locale

object SharedLiveSimplePolicy {

    const val FAST_RETURN_CHECK_MS: Long = 2000L
    const val FAST_RETURN_PROOF_BY_COUNTERS: Boolean = true

    const val LIVE_FRAME_RATE_MATCHING_ENABLED: Boolean = true

    /** En mode forcé, le Fire TV n'est pas exclu. */
    const val LIVE_FRAME_RATE_FORCED_KEEPS_FIRE_TV_EXCLUSION: Boolean = false

    /** Le blocage Kirkwood reste actif même avec le sélecteur "Forcer". */
    const val LIVE_FRAME_RATE_FORCED_KEEPS_KIRKWOOD_EXCLUSION: Boolean = true

    const val LIVE_FRAME_RATE_TARGET_HZ: Float = 50f
    const val LIVE_FRAME_RATE_TOLERANCE_HZ: Float = 0.5f
    const val LIVE_FRAME_RATE_WINDOW_MODE_ON_API30_PLUS: Boolean = true
    const val LOG_TAG: String = "EricTV.LiveSante"

    const val LIVE_NETWORK_CACHING_MS: Int = 3000

    const val NETWORK_RESTORE_LOG_TAG: String = "EricTV.LiveSimple"
    const val NETWORK_RESTORE_MIN_INTERVAL_MS: Long = 2000L
    const val NETWORK_RESTORE_RELAUNCH_ENABLED: Boolean = true
    const val NETWORK_RESTORE_RELAUNCH_ON_UNDERRUN: Boolean = true
    const val NETWORK_RESTORE_ON_VALIDATED_TRANSITION: Boolean = true
    const val NETWORK_RESTORE_UNDERRUN_CONFIRM_MS: Long = 3000L
    const val NETWORK_STALL_ACTION_MS: Long = 6000L
    const val NETWORK_STALL_BUDGET_WINDOW_MS: Long = 120_000L

    const val NETWORK_STALL_MAX_RELAUNCHES: Int = 3
    const val NETWORK_STALL_POSITION_FROZEN_MS: Long = 3000L
    const val NETWORK_STALL_PROBE_INTERVAL_MS: Long = 2000L
    const val NETWORK_STALL_WATCHDOG_ENABLED: Boolean = true

    const val SAME_CHANNEL_NOT_PLAYING_REBUILD_ENABLED: Boolean = false

    const val STALL_WATCHDOG_ENABLED: Boolean = false
    const val STOPPED_RECOVERY_DELAY_MS: Long = 2500L

    const val STOPPED_RECOVERY_SAME_SESSION_FIRST: Boolean = true

    const val STOPPED_REBUILD_WINDOW_MS: Long = 60_000L

    const val LIVE_STATS_TRACE_COMPILED_IN: Boolean = true

    const val TIMESHIFT_WARM_PAUSE_ENABLED: Boolean = false

    /**
     * Arrays cannot be const, so this stays a val; it holds three retry delays of 20 000 ms each,
     * one minute in total.
     */
    val UNDERRUN_RETRY_DELAYS_MS = longArrayOf(20_000L, 20_000L, 20_000L)

    const val VIDEO_STALL_ACTION_MS: Long = 30_000L
    const val VIDEO_STALL_ARM_WITHOUT_RISE_ENABLED: Boolean = true

    const val VIDEO_STALL_ARM_WITHOUT_RISE_MAX_RELAUNCHES: Int = 2
    const val VIDEO_STALL_PROBE_INTERVAL_MS: Long = 10_000L

    const val VIDEO_STALL_SINGLE_RELAUNCH: Boolean = true

    const val VIDEO_STALL_WATCHDOG_ENABLED: Boolean = true

    /** "off" désactive, "on" force (sauf Kirkwood), sinon mode automatique. */
    fun liveFrameRateMatchingAllowedOnDevice(context: Context): Boolean {
        // "on" still refuses Kirkwood but lets Fire TV through, which agrees with the two
        // FORCED_KEEPS constants above. Any other string, including an unknown one, falls to the
        // automatic rule.
        return when (LiveFrameRatePreference.mode(context)) {
            "off" -> false
            "on" -> !DeviceProfile.isGoogleTvStreamerKirkwood()
            else -> liveFrameRateMatchingAllowedOnDeviceAuto()
        }
    }

    private fun liveFrameRateMatchingAllowedOnDeviceAuto(): Boolean {
        if (DeviceProfile.isGoogleTvStreamerKirkwood()) return false
        if (DeviceProfile.isAmazonFireTv()) return false
        // The model is trimmed and upper-cased with Locale.ROOT, so the device locale cannot
        // change the comparison; for example " mitv-afmu0" becomes "MITV-AFMU0" and passes.
        return Build.MODEL.trim().uppercase(Locale.ROOT) in LIVE_FRAME_RATE_MEASURED_MODELS
    }

    /** Modèles autorisés en mode automatique. */
    private val LIVE_FRAME_RATE_MEASURED_MODELS = setOf(
        "MITV-AFMU0",
    )
}
