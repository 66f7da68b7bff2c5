/*
 * Wraps a libVLC vout so that window sizes can be overridden and tracked. setWindowSize records
 * libVLC's request, then forwards the forced size if one is set, otherwise the request.
 * applyForced resends a size only when the effective one changes. forward records each new size
 * under trackingLock so onlySizeSinceMediaStart can tell whether a single size has reached the
 * real vout since markMediaStart. Every other call goes straight to the wrapped vout.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

import org.videolan.libvlc.interfaces.IVLCVout

/**
 * Vout proxy pour libVLC.
 *
 * Permet d'imposer une taille de fenêtre (`applyForced`) à la place de celle
 * demandée par libVLC, et suit les tailles réellement transmises au vrai vout
 * depuis le début du média courant.
 */
class SizedVlcVout(private val real: IVLCVout) : IVLCVout {
    /**
     * Set only through applyForced; while non-null it replaces every size libVLC asks for.
     */
    @Volatile
    var forced: VlcWindowSize? = null
        private set
    /**
     * Last size libVLC passed in, kept so that clearing the forced size can restore it.
     */
    @Volatile
    var lastRequested: VlcWindowSize? = null
        private set
    /**
     * Last size sent to the real vout; forward uses it to ignore repeats in tracking, and
     * applyForced uses it to skip resending.
     */
    @Volatile
    var lastForwarded: VlcWindowSize? = null
        private set
    /**
     * Guards lastForwarded and the media-start fields so they are read and updated together.
     */
    private val trackingLock = Any()
    @Volatile
    private var otherSizeSinceMediaStart = false
    @Volatile
    private var sizeAtMediaStart: VlcWindowSize? = null

    /**
     * Null if nothing was forwarded yet, or once a second distinct size was sent: start at
     * 1920x1080 then 1280x720 gives null, while repeating 1920x1080 keeps it.
     */
    val onlySizeSinceMediaStart: VlcWindowSize?
        get() = synchronized(trackingLock) {
            if (otherSizeSinceMediaStart) null else sizeAtMediaStart
        }

    /**
     * Call when each media starts: the current forwarded size becomes the baseline; if none
     * exists, the next forward sets it.
     */
    fun markMediaStart() {
        synchronized(trackingLock) {
            sizeAtMediaStart = lastForwarded
            otherSizeSinceMediaStart = false
        }
    }

    override fun setWindowSize(width: Int, height: Int) {
        val requested = VlcWindowSize(width, height)
        lastRequested = requested
        // The request is recorded even when a forced size wins, so it can come back later.
        forward(forced ?: requested)
    }

    fun applyForced(sz: VlcWindowSize?) {
        forced = sz
        // With no forced size and no earlier request, nothing is sent.
        val actual = sz ?: lastRequested ?: return
        if (actual != lastForwarded) forward(actual)
    }

    private fun forward(sz: VlcWindowSize) {
        synchronized(trackingLock) {
            if (sz != lastForwarded) {
                lastForwarded = sz
                // With no baseline yet, the first forwarded size becomes it instead of counting as
                // a change.
                if (sizeAtMediaStart == null) {
                    sizeAtMediaStart = sz
                } else if (sz != sizeAtMediaStart) {
                    otherSizeSinceMediaStart = true
                }
            }
        }
        // Runs outside the lock, even for a repeated size, so each setWindowSize reaches the real
        // vout.
        real.setWindowSize(sz.width, sz.height)
    }

    // Toutes les autres méthodes IVLCVout déléguées verbatim.
    override fun setVideoSurface(surface: SurfaceTexture) = real.setVideoSurface(surface)
    override fun setVideoSurface(surface: Surface, holder: SurfaceHolder) = real.setVideoSurface(surface, holder)
    override fun setVideoView(videoSurface: SurfaceView) = real.setVideoView(videoSurface)
    override fun setVideoView(videoSurface: TextureView) = real.setVideoView(videoSurface)
    override fun setSubtitlesSurface(surface: SurfaceTexture) = real.setSubtitlesSurface(surface)
    override fun setSubtitlesSurface(surface: Surface, holder: SurfaceHolder) = real.setSubtitlesSurface(surface, holder)
    override fun setSubtitlesView(subtitlesSurface: SurfaceView) = real.setSubtitlesView(subtitlesSurface)
    override fun setSubtitlesView(subtitlesSurface: TextureView) = real.setSubtitlesView(subtitlesSurface)
    override fun attachViews(listener: IVLCVout.OnNewVideoLayoutListener?) = real.attachViews(listener)
    override fun attachViews() = real.attachViews()
    override fun detachViews() = real.detachViews()
    override fun areViewsAttached() = real.areViewsAttached()
    override fun addCallback(callback: IVLCVout.Callback?) = real.addCallback(callback)
    override fun removeCallback(callback: IVLCVout.Callback?) = real.removeCallback(callback)
    override fun sendMouseEvent(x: Int, y: Int, action: Int, button: Int) = real.sendMouseEvent(x, y, action, button)
}
