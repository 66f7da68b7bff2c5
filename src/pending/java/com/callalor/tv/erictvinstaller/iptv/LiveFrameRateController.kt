/*
 * Asks the Live video surface for a fixed 50 Hz rate once per attached layout. If the
 * SurfaceView's surface is not valid yet, a SurfaceHolder callback waits and votes when the
 * surface is created. The surface that accepted the vote is kept so reset can withdraw it. Both a
 * new attach and reset first drop any pending callback, so at most one is registered. Instances
 * come only from createIfEnabled.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

/**
 * Demande à la surface vidéo Live un rythme d'affichage de 50 Hz (API 30 et plus),
 * uniquement sur les appareils autorisés par [SharedLiveSimplePolicy].
 */
internal class LiveFrameRateController private constructor() {

    /**
     * Compared by identity: attaching the same view again does nothing until reset clears it.
     */
    private var handledLayout: View? = null
    private var callbackHolder: SurfaceHolder? = null
    /**
     * Stored with callbackHolder so clearSurfaceCallback can unregister exactly this callback from
     * that holder.
     */
    private var surfaceCallback: SurfaceHolder.Callback? = null
    /**
     * Set only after a successful vote; null means reset has nothing to withdraw.
     */
    private var votedSurface: Surface? = null

    /**
     * Vote le rythme au premier montage d'un [layout] ; si la surface n'est pas encore
     * valide, le vote attend sa création.
     */
    fun onSurfaceAttached(layout: View) {
        if (handledLayout === layout) return
        handledLayout = layout
        // Removes a callback still waiting from a previous layout before a new one may be added.
        clearSurfaceCallback()
        runCatching { requestSurfaceFrameRate(layout) }.onFailure {
            Log.i("EricTV.Vlc", "VLC_LIVE_FRAME_RATE_FAILED path=attach error=${it.javaClass.simpleName}")
        }
    }

    /** Retire le vote de rythme posé sur la surface. */
    fun reset(reason: String) {
        clearSurfaceCallback()
        handledLayout = null
        val surface = votedSurface ?: return
        votedSurface = null
        runCatching {
            // A rate of 0 withdraws this surface's preference; an invalid surface is skipped and
            // only the field is cleared.
            if (surface.isValid) surface.setFrameRate(0f, 0)
        }
        Log.i("EricTV.Vlc", "VLC_LIVE_FRAME_RATE_RESET path=surface reason=$reason")
    }

    private fun requestSurfaceFrameRate(layout: View) {
        val videoSurface: SurfaceView? = findLiveVideoSurfaceView(layout)
        if (videoSurface == null) {
            logLiveFrameRateSkip("no_surface_view")
            return
        }

        val holder = videoSurface.holder
        val currentSurface = holder.surface
        // Votes now if the surface already exists; otherwise the callback path below handles it.
        if (currentSurface != null && currentSurface.isValid) {
            voteSurface(holder.surface, "attach")
            return
        }

        // Votes on creation, then unregisters itself; on destruction it unregisters without
        // voting, so a later surface gets no vote until reset or a different layout.
        val callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {
                voteSurface(h.surface, "surface_created")
                clearSurfaceCallback()
            }

            override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(h: SurfaceHolder) {
                clearSurfaceCallback()
            }
        }
        holder.addCallback(callback)
        callbackHolder = holder
        surfaceCallback = callback
    }

    private fun voteSurface(surface: Surface, origin: String) {
        runCatching {
            // From API 31 the extra argument asks for the rate change even when it is not
            // seamless; API 30 uses the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(50.0f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } else {
                @Suppress("DEPRECATION")
                surface.setFrameRate(50.0f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
            }
        }.onSuccess {
            votedSurface = surface
            Log.i("EricTV.Vlc", "VLC_LIVE_FRAME_RATE_REQUEST path=surface origin=$origin api=${Build.VERSION.SDK_INT} hz=50.0")
        }.onFailure {
            Log.i("EricTV.Vlc", "VLC_LIVE_FRAME_RATE_FAILED path=surface origin=$origin error=${it.javaClass.simpleName}")
        }
    }

    private fun clearSurfaceCallback() {
        val holder = callbackHolder
        val callback = surfaceCallback
        // Fields are cleared before removal, so a second call finds nothing and does nothing.
        callbackHolder = null
        surfaceCallback = null
        if (holder != null && callback != null) {
            runCatching { holder.removeCallback(callback) }
        }
    }

    companion object {
        /** Le contrôleur n'existe qu'à partir d'API 30 sur les appareils autorisés. */
        fun createIfEnabled(context: Context): LiveFrameRateController? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                SharedLiveSimplePolicy.liveFrameRateMatchingAllowedOnDevice(context)
            ) {
                // API 30 is the minimum because Surface.setFrameRate first appears there.
                LiveFrameRateController()
            } else {
                null
            }
    }
}
