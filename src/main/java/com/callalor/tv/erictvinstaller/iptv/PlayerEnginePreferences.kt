/*
 * Turns four stored per-content-type flags (LIVE, VOD, REPLAY, TIMESHIFT), each true when the
 * Android engine is chosen, into a combined state, display labels and a per-playback
 * ExoEngineMode. The setters write the flags through the per-type preference objects, and
 * notifySettingsApplied bumps a Compose int state so composables reading configurationRevision
 * recompose. androidModeFor reads the flags for one content type from the Context and hands them
 * to the pure modeForSelection. For VOD it also requires a whitelisted URL extension that is not
 * in ExoEngineFallbackMemory. The two-argument overloads count replay and timeshift as Android
 * only when both live and VOD are.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

/**
 * Lecture / application des quatre drapeaux Android (LIVE, VOD, REPLAY, TIMESHIFT).
 */
object PlayerEnginePreferences {

    /**
     * Compose int state, so any composition that reads configurationRevision is invalidated when
     * the value changes; it is shared process-wide because it lives in an object.
     */
    private val configurationRevisionState = mutableIntStateOf(0)

    /** Incrémenté à chaque [notifySettingsApplied] — recompose les libellés. */
    val configurationRevision: Int get() = configurationRevisionState.intValue

    /**
     * None of the setters below call this themselves, so the revision only moves when a caller
     * invokes it after writing the flags.
     */
    fun notifySettingsApplied() {
        configurationRevisionState.intValue += 1
    }

    /**
     * When the device default is Android, VLC is an explicit choice and loses its "(par défaut)"
     * suffix: vlcLabel(true) gives "VLC", and vlcLabel(false) gives "VLC (par défaut)".
     */
    internal fun vlcLabel(deviceDefaultAndroid: Boolean): String =
        if (deviceDefaultAndroid) LABEL_VLC_NOT_DEFAULT else LABEL_VLC

    internal fun androidLabel(deviceDefaultAndroid: Boolean): String =
        if (deviceDefaultAndroid) LABEL_ANDROID_DEFAULT else LABEL_ANDROID

    /**
     * Example: (true, false) gives replay = timeshift = false, so the result is MIXED; (true,
     * true) gives ALL_ANDROID.
     */
    fun globalState(liveAndroid: Boolean, vodAndroid: Boolean): PlayerEngineGlobalState =
        globalState(liveAndroid, vodAndroid, liveAndroid && vodAndroid, liveAndroid && vodAndroid)

    fun globalState(
        liveAndroid: Boolean,
        vodAndroid: Boolean,
        replayAndroid: Boolean,
        timeshiftAndroid: Boolean,
    ): PlayerEngineGlobalState =
        when {
            liveAndroid && vodAndroid && replayAndroid && timeshiftAndroid -> PlayerEngineGlobalState.ALL_ANDROID
            // Any disagreement among the four flags falls through to MIXED.
            !liveAndroid && !vodAndroid && !replayAndroid && !timeshiftAndroid -> PlayerEngineGlobalState.ALL_VLC
            else -> PlayerEngineGlobalState.MIXED
        }

    fun globalState(context: Context): PlayerEngineGlobalState =
        globalState(
            LivePlayerEnginePreference.isEnabled(context),
            VodPlayerEnginePreference.isEnabled(context),
            ReplayPlayerEnginePreference.isEnabled(context),
            TimeshiftPlayerEnginePreference.isEnabled(context),
        )

    /** Libellé du moteur pour un seul volet (LIVE, VOD ou Replay TV). */
    fun label(
        androidEngine: Boolean,
        deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault,
    ): String =
        if (androidEngine) androidLabel(deviceDefaultAndroid) else vlcLabel(deviceDefaultAndroid)

    /**
     * Uses the same replay/timeshift derivation as the two-argument globalState, so (false, false)
     * yields ALL_VLC and the VLC label for the current device default.
     */
    fun globalLabel(liveAndroid: Boolean, vodAndroid: Boolean): String =
        globalLabel(liveAndroid, vodAndroid, liveAndroid && vodAndroid, liveAndroid && vodAndroid)

    /** Libellé global du moteur selon les quatre volets. */
    fun globalLabel(
        liveAndroid: Boolean,
        vodAndroid: Boolean,
        replayAndroid: Boolean,
        timeshiftAndroid: Boolean,
        deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault,
    ): String =
        when (globalState(liveAndroid, vodAndroid, replayAndroid, timeshiftAndroid)) {
            PlayerEngineGlobalState.ALL_ANDROID -> androidLabel(deviceDefaultAndroid)
            PlayerEngineGlobalState.ALL_VLC -> vlcLabel(deviceDefaultAndroid)
            // The mixed label does not depend on the device default.
            PlayerEngineGlobalState.MIXED -> LABEL_MIXED
        }

    /**
     * Replay and timeshift are left as stored, so globalState(context) can still report MIXED
     * afterwards, e.g. after setBoth(true, true) with replay still false.
     */
    fun setBoth(context: Context, liveAndroid: Boolean, vodAndroid: Boolean) {
        LivePlayerEnginePreference.setEnabled(context, liveAndroid)
        VodPlayerEnginePreference.setEnabled(context, vodAndroid)
    }

    fun setAllFour(
        context: Context,
        liveAndroid: Boolean,
        vodAndroid: Boolean,
        replayAndroid: Boolean,
        timeshiftAndroid: Boolean,
    ) {
        LivePlayerEnginePreference.setEnabled(context, liveAndroid)
        VodPlayerEnginePreference.setEnabled(context, vodAndroid)
        ReplayPlayerEnginePreference.setEnabled(context, replayAndroid)
        TimeshiftPlayerEnginePreference.setEnabled(context, timeshiftAndroid)
    }

    fun setAll(context: Context, androidEngine: Boolean) {
        setAllFour(
            context,
            androidEngine,
            androidEngine,
            androidEngine,
            androidEngine,
        )
    }

    /**
     * Moteur Android pour un contenu. [playbackUrlHint] sert pour le VOD : seules les URL
     * dont l’extension figure dans [ANDROID_VOD_EXTENSIONS] passent par le moteur Android.
     */
    fun androidModeFor(
        contentTypeHint: String?,
        context: Context,
        playbackUrlHint: String?,
    ): ExoEngineMode? {
        // Episodes follow the VOD flag and the VOD URL rule.
        val isVodType = contentTypeHint == "VOD" || contentTypeHint == "EPISODE"
        // Each flag is true only when the hint matches its type, so at most one of them can be set
        // for a given call.
        val liveAndroid = contentTypeHint == "LIVE" && LivePlayerEnginePreference.isEnabled(context)
        val vodAndroid = isVodType && VodPlayerEnginePreference.isEnabled(context)
        // A null result means no Android mode is chosen. forceAndroidLive lets a LIVE session use
        // the Android engine even when the LIVE flag is off.
        return modeForSelection(
            contentTypeHint = contentTypeHint,
            liveAndroid = liveAndroid,
            vodAndroid = vodAndroid,
            replayAndroid = contentTypeHint == "REPLAY" && ReplayPlayerEnginePreference.isEnabled(context),
            timeshiftAndroid = contentTypeHint == "TIMESHIFT" && TimeshiftPlayerEnginePreference.isEnabled(context),
            vodUrlAllowed = vodAndroid && isAndroidVodUrl(playbackUrlHint),
            forceAndroidLive = contentTypeHint == "LIVE" && LiveEngineOverride.androidForNextLiveSession,
        )
    }

    /** Logique pure du routage (testable sans Context). */
    internal fun modeForSelection(
        contentTypeHint: String?,
        liveAndroid: Boolean,
        vodAndroid: Boolean,
        replayAndroid: Boolean,
        timeshiftAndroid: Boolean,
        vodUrlAllowed: Boolean,
        forceAndroidLive: Boolean = false,
    ): ExoEngineMode? =
        when (contentTypeHint) {
            "LIVE" -> if (liveAndroid || forceAndroidLive) ExoEngineMode.LIVE else null
            "REPLAY" -> if (replayAndroid) ExoEngineMode.CATCHUP else null
            "TIMESHIFT" -> if (timeshiftAndroid) ExoEngineMode.CATCHUP else null
            "VOD", "EPISODE" -> if (vodAndroid && vodUrlAllowed) ExoEngineMode.VOD else null
            else -> null
        }

    fun isAndroidVodUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val ext = urlPathExtension(url) ?: return false
        if (ext !in ANDROID_VOD_EXTENSIONS) return false
        return !ExoEngineFallbackMemory.contains(url)
    }

    fun urlPathExtension(url: String): String? {
        val path = url
            .substringBefore('#')
            .substringBefore('?')
            .substringAfterLast('/')
        val dot = path.lastIndexOf('.')
        // Rejects a leading dot (".hidden" has dot = 0) and a trailing dot ("file." has dot =
        // lastIndex), so the extension has at least one character.
        if (dot <= 0 || dot >= path.lastIndex) return null
        val ext = path.substring(dot + 1).lowercase()
        // Extensions longer than five characters or containing non-alphanumerics are rejected;
        // "m3u8" passes here but is not in ANDROID_VOD_EXTENSIONS.
        if (ext.length !in 1..5 || !ext.all { it.isLetterOrDigit() }) return null
        return ext
    }

    /**
     * Matched against the lowercased extension, so entries must stay lowercase.
     */
    val ANDROID_VOD_EXTENSIONS = setOf("mp4", "mkv", "mov", "m4v", "webm", "ts")

    /**
     * Shown when VLC is chosen and the device default is not Android.
     */
    const val LABEL_VLC = "VLC (par défaut)"
    /** VLC explicitement choisi alors que le défaut est Android. */
    const val LABEL_VLC_NOT_DEFAULT = "VLC"
    const val LABEL_ANDROID_DEFAULT = "Android (ExoPlayer, par défaut)"
    const val LABEL_ANDROID = "Android (ExoPlayer)"
    const val LABEL_MIXED = "Mixte"
}
