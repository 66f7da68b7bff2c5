/*
 * Chooses and applies VLC's first audio output. The mode function maps a content-type hint and the
 * passthrough setting to a mode, and the preference function decides whether AudioTrack output is
 * forced. configureInitialVlcAudioOutput turns both results into calls on the supplied setters and
 * folds their results into one success flag.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun initialVlcAudioOutputMode(
    contentTypeHint: String?,
    passthroughEnabled: Boolean,
): VlcInitialAudioOutputMode {
    // Only the five listed hints get STEREO or PASSTHROUGH_AUTO; null or any other hint yields
    // DEFAULT.
    return when (contentTypeHint) {
        "LIVE", "VOD", "EPISODE", "REPLAY", "TIMESHIFT" ->
            if (passthroughEnabled) VlcInitialAudioOutputMode.PASSTHROUGH_AUTO
            else VlcInitialAudioOutputMode.STEREO
        else -> VlcInitialAudioOutputMode.DEFAULT
    }
}

internal fun vlcPrefersAudioTrackOutput(
    contentTypeHint: String?,
    deviceNeedsCompatibility: Boolean,
    openSlesOnly: Boolean = false,
): Boolean =
    deviceNeedsCompatibility || (contentTypeHint == "TRAILER" && !openSlesOnly)

internal fun configureInitialVlcAudioOutput(
    mode: VlcInitialAudioOutputMode,
    setAudioOutput: (String) -> Boolean,
    setAudioDigitalOutputEnabled: (Boolean) -> Boolean,
    setAudioOutputDevice: (String) -> Boolean,
    preferAudioTrackCompatibility: Boolean = false,
): Boolean {
    if (mode == VlcInitialAudioOutputMode.DEFAULT && !preferAudioTrackCompatibility) {
        return true
    }
    // A setter that throws counts as false instead of aborting configuration.
    var ok = runCatching { setAudioOutput("android_audiotrack") }.getOrDefault(false)
    if (!ok && preferAudioTrackCompatibility) {
        ok = runCatching { setAudioOutput("audiotrack") }.getOrDefault(false)
    }
    if (mode == VlcInitialAudioOutputMode.DEFAULT) {
        return ok
    }

    if (mode == VlcInitialAudioOutputMode.STEREO) {
        // Each setter runs before `&& ok` is checked, so it is still called after an earlier
        // failure.
        ok = runCatching { setAudioDigitalOutputEnabled(false) }.getOrDefault(false) && ok
        ok = runCatching { setAudioOutputDevice("stereo") }.getOrDefault(false) && ok
        return ok
    }

    if (!ok) return false
    val digitalEnabled = runCatching { setAudioDigitalOutputEnabled(true) }.getOrDefault(false)
    // If digital output cannot be enabled, it is switched back off and false is returned.
    if (!digitalEnabled) {
        runCatching { setAudioDigitalOutputEnabled(false) }
    }
    return digitalEnabled
}
