package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale

/**
 * Décide quel moteur lit une bande-annonce dans la mini-fenêtre de la fiche :
 * le moteur Android ou VLC.
 */
object InlineTrailerEnginePolicy {
    /** Interrupteur du moteur Android. */
    const val ANDROID_ENGINE_ENABLED = true

    /** En deçà de ce volume reçu, un premier cadre manqué est imputé au réseau et non au boîtier. */
    const val FIRST_FRAME_TIMEOUT_DEVICE_MIN_BYTES = 1L shl 20

    /** Après ce nombre d'échecs matériels constatés dans le même processus, le boîtier reste chez VLC. */
    const val MAX_DEVICE_FAILURES_PER_PROCESS = 2

    /** Délai maximal d'attente du signal de libération (ms). */
    const val RELEASE_SIGNAL_MAX_WAIT_MS = 1_500L

    /** Délai maximal d'attente de la Surface (ms). */
    const val SURFACE_WAIT_MAX_MS = 500L

    /** Pas (ms) de la boucle d'attente de la Surface. */
    const val SURFACE_WAIT_POLL_MS = 16L

    /** Préfixes de modèles qui restent chez VLC. */
    val VLC_ONLY_MODEL_PREFIXES: List<String> = emptyList()

    fun engineFor(
        firstSourceUrl: String?,
        proxyBaseUrl: String,
        deviceKeepsVlc: Boolean,
        deviceFailuresInProcess: Int,
        fellBackOnThisDetail: Boolean,
        enabled: Boolean = ANDROID_ENGINE_ENABLED,
        maxDeviceFailures: Int = MAX_DEVICE_FAILURES_PER_PROCESS,
    ): InlineTrailerEngine = reasonFor(
        firstSourceUrl,
        proxyBaseUrl,
        deviceKeepsVlc,
        deviceFailuresInProcess,
        fellBackOnThisDetail,
        enabled,
        maxDeviceFailures,
    ).engine

    /**
     * Checks run in this order and the first match wins, so a disabled switch reports SWITCH_OFF
     * even when the device also keeps VLC. Only a request that passes every check reaches
     * SERVER_FILE, the only reason that maps to ANDROID.
     */
    fun reasonFor(
        firstSourceUrl: String?,
        proxyBaseUrl: String,
        deviceKeepsVlc: Boolean,
        deviceFailuresInProcess: Int,
        fellBackOnThisDetail: Boolean,
        enabled: Boolean = ANDROID_ENGINE_ENABLED,
        maxDeviceFailures: Int = MAX_DEVICE_FAILURES_PER_PROCESS,
    ): InlineTrailerEngineReason = when {
        !enabled                   -> InlineTrailerEngineReason.SWITCH_OFF
        deviceKeepsVlc             -> InlineTrailerEngineReason.DEVICE_KEEPS_VLC
        fellBackOnThisDetail       -> InlineTrailerEngineReason.FELL_BACK_ON_DETAIL
        // With the default of 2, the second counted device failure sends every later trailer in
        // the process to VLC.
        deviceFailuresInProcess >= maxDeviceFailures -> InlineTrailerEngineReason.DEVICE_FAILURES
        !trailerSourceUsesHardwareDecoding(firstSourceUrl, proxyBaseUrl) -> InlineTrailerEngineReason.EXTERNAL_SOURCE
        else                       -> InlineTrailerEngineReason.SERVER_FILE
    }

    fun deviceKeepsVlc(
        model: String?,
        isLowHeapXiaomiMiBox: Boolean,
        vlcOnlyModelPrefixes: List<String> = VLC_ONLY_MODEL_PREFIXES,
    ): Boolean {
        if (isLowHeapXiaomiMiBox) return true
        // The model and each prefix are trimmed and uppercased with Locale.ROOT, so the match
        // ignores case and outer spaces and does not depend on the device language. A null or
        // blank model never matches.
        val normalizedModel = model?.trim()?.uppercase(Locale.ROOT).orEmpty()
        if (normalizedModel.isEmpty()) return false
        // A blank prefix is skipped. Otherwise startsWith("") would match every model.
        return vlcOnlyModelPrefixes.any { prefix ->
            prefix.trim().uppercase(Locale.ROOT).let { normalizedPrefix ->
                normalizedPrefix.isNotEmpty() && normalizedModel.startsWith(normalizedPrefix)
            }
        }
    }

    /**
     * Only UNSUPPORTED_MEDIA and FIRST_FRAME_TIMEOUT should feed the per-process device counter.
     * Launch refusals and network failures leave it unchanged.
     */
    fun countsAgainstDevice(failure: InlineTrailerAndroidFailure): Boolean =
        failure == InlineTrailerAndroidFailure.UNSUPPORTED_MEDIA ||
            failure == InlineTrailerAndroidFailure.FIRST_FRAME_TIMEOUT

    /** Une erreur de décodage (codes 4001 à 4005) ou une raison « audio= » / « video= » signale un média non pris en charge. */
    fun errorFailure(unsupportedReason: String?, errorCode: Int): InlineTrailerAndroidFailure {
        val reason = unsupportedReason?.trim().orEmpty()
        // A blank reason gives NETWORK_OR_OTHER even for codes 4001..4005. The code only counts
        // alongside a non-blank reason.
        if (reason.isEmpty()) return InlineTrailerAndroidFailure.NETWORK_OR_OTHER
        val relayedMediaCode = errorCode in 4001..4005
        val fromAdapter = reason.startsWith("audio=") || reason.startsWith("video=")
        return if (relayedMediaCode || fromAdapter) {
            InlineTrailerAndroidFailure.UNSUPPORTED_MEDIA
        } else {
            InlineTrailerAndroidFailure.NETWORK_OR_OTHER
        }
    }

    /** Ligne de diagnostic TRAILER_MINI_ENGINE : moteur choisi et raison. */
    fun engineLogLine(reason: InlineTrailerEngineReason): String =
        "TRAILER_MINI_ENGINE moteur=${if (reason.engine == InlineTrailerEngine.ANDROID) "android" else "vlc"}" +
            " raison=${reason.label}"

    /**
     * Once a frame has been shown, the trailer is only hidden. Falling back to VLC happens only
     * when nothing was rendered yet.
     */
    fun failureAction(renderedFirstFrame: Boolean): InlineTrailerFailureAction =
        if (renderedFirstFrame) {
            InlineTrailerFailureAction.HIDE
        } else {
            InlineTrailerFailureAction.FALL_BACK_TO_VLC
        }

    fun isPlayerTimeout(errorCode: Int): Boolean =
        errorCode == 1003

    fun playerTimeoutAction(
        errorCode: Int,
        surfaceDetachTimeout: Boolean,
        stoppedForLifecyclePause: Boolean,
    ): InlineTrailerTimeoutAction = when {
        // Order matters. A code other than 1003 is not a timeout. A 1003 without a surface-detach
        // timeout is a real failure. With one, playback waits if it was stopped for a lifecycle
        // pause, and otherwise stops without reporting.
        !isPlayerTimeout(errorCode) -> InlineTrailerTimeoutAction.NOT_A_TIMEOUT
        !surfaceDetachTimeout       -> InlineTrailerTimeoutAction.FAILURE
        stoppedForLifecyclePause    -> InlineTrailerTimeoutAction.WAIT_FOR_RESUME
        else                        -> InlineTrailerTimeoutAction.STOP_QUIETLY
    }

    fun firstFrameTimeoutFailure(
        launchAccepted: Boolean,
        receivedBytes: Long,
        deviceMinBytes: Long = FIRST_FRAME_TIMEOUT_DEVICE_MIN_BYTES,
    ): InlineTrailerAndroidFailure = when {
        !launchAccepted               -> InlineTrailerAndroidFailure.LAUNCH_REFUSED
        // The default is 1L shl 20 = 1,048,576 bytes. A missed first frame after 500,000 bytes is
        // blamed on the network, and after 2,000,000 bytes on the device.
        receivedBytes < deviceMinBytes -> InlineTrailerAndroidFailure.NETWORK_OR_OTHER
        else                          -> InlineTrailerAndroidFailure.FIRST_FRAME_TIMEOUT
    }

    fun mayLaunch(exitPrepared: Boolean, appInBackground: Boolean, stoppedForLifecyclePause: Boolean): Boolean =
        !exitPrepared && !appInBackground && !stoppedForLifecyclePause
}
