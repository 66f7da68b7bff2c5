/*
 * Requests a display mode for the foreground activity's window that keeps the current physical
 * resolution but uses a live target refresh rate, and reset undoes it. If the first mode request
 * observes already has a target rate, every later request skips. A successful request sets
 * applied, which reset needs before it clears the preference. Skips and failures are logged and
 * never thrown.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Window
import android.view.WindowManager

/**
 * Window-level display-mode request for IPTV live.
 *
 * Sets [WindowManager.LayoutParams.preferredDisplayModeId] on the foreground
 * [Activity] to a mode with the current physical resolution and a live target
 * refresh rate. No-op when the native mode (remembered from the first request)
 * already had a target rate.
 *
 * [reset] clears the requested mode so leaving IPTV restores the system default.
 */
internal object LiveWindowDisplayMode {
    /**
     * True only after request wrote a mode preference; reset clears it before touching the window,
     * so a reset that fails is not retried.
     */
    private var applied = false

    /**
     * Decided once, from the first request's observed mode, and never cleared here, so a later
     * request still picks a mode even if the screen already runs at a target rate.
     */
    @Volatile
    private var nativeModeWasTarget: Boolean? = null

    fun request(context: Context, origin: String) {
        runCatching {
            val activity = findLiveFrameRateActivity(context) ?: run {
                logLiveFrameRateSkip("no_activity")
                return
            }
            // API 30 and above read the activity's own display; older levels fall back to the
            // deprecated default display.
            val display = if (Build.VERSION.SDK_INT >= 30) activity.display else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay
            }
            if (display == null) {
                logLiveFrameRateSkip("no_display")
                return
            }
            val current = display.mode
            val currentIsTarget = isLiveTargetRate(current.refreshRate)
            // The first observed mode is remembered as the native one.
            val nativeIsTarget = nativeModeWasTarget ?: currentIsTarget.also { nativeModeWasTarget = it }
            if (nativeIsTarget) {
                logLiveFrameRateSkip("already_${current.refreshRate}hz")
                return
            }
            // Only modes with the same physical width and height qualify, so the resolution is
            // kept; firstOrNull takes the first match in supportedModes order.
            val candidates = display.supportedModes.filter {
                it.physicalWidth == current.physicalWidth &&
                    it.physicalHeight == current.physicalHeight &&
                    isLiveTargetRate(it.refreshRate)
            }
            val target = candidates.firstOrNull() ?: run {
                logLiveFrameRateSkip("no_mode_${current.physicalWidth}x${current.physicalHeight}@${current.refreshRate}")
                return
            }
            val window = activity.window
            val attrs = window.attributes
            // Reassigning window.attributes only when the id differs avoids re-setting an
            // identical preference.
            if (attrs.preferredDisplayModeId != target.modeId) {
                attrs.preferredDisplayModeId = target.modeId
                window.attributes = attrs
            }
            applied = true
            Log.i(
                "EricTV.Vlc",
                "VLC_LIVE_FRAME_RATE_REQUEST path=window origin=$origin api=${Build.VERSION.SDK_INT} from=${current.refreshRate}hz to=${target.physicalWidth}x${target.physicalHeight}@${target.refreshRate} modeId=${target.modeId}",
            )
        }.onFailure {
            Log.i("EricTV.Vlc", "VLC_LIVE_FRAME_RATE_FAILED path=window origin=$origin error=${it.javaClass.simpleName}")
        }
    }

    fun reset(context: Context, reason: String) {
        if (!applied) return
        applied = false
        runCatching {
            val activity = findLiveFrameRateActivity(context) ?: return
            val window = activity.window ?: return
            val attrs = window.attributes
            // A preferredDisplayModeId of 0 means no preference, so the system chooses the mode
            // again.
            if (attrs.preferredDisplayModeId != 0) {
                attrs.preferredDisplayModeId = 0
                window.attributes = attrs
            }
        }
        // Logged even when no activity or window was found or clearing threw, because runCatching
        // swallows those cases.
        Log.i("EricTV.Vlc", "VLC_LIVE_FRAME_RATE_RESET path=window reason=$reason")
    }

    val isApplied: Boolean get() = applied
}
