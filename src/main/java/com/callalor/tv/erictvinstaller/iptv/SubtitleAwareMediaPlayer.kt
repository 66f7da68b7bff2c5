package com.callalor.tv.erictvinstaller.iptv

import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IVLCVout

/**
 * [MediaPlayer] dont la vue vidéo ([getVLCVout]) est enveloppée dans un [SizedVlcVout].
 * L'enveloppe est créée à la première demande puis réutilisée pour toute la vie de l'instance.
 */
class SubtitleAwareMediaPlayer(libVlc: ILibVLC) : MediaPlayer(libVlc) {

    /**
     * Volatile makes a wrapper created on one thread visible to other threads that read the field.
     */
    @Volatile
    private var sizedVout: SizedVlcVout? = null

    /**
     * Callers asking for the video output always receive the wrapper, never the raw output from
     * the base class.
     */
    override fun getVLCVout(): IVLCVout = sizedVout()

    /** Vue enveloppée, créée à la première demande. */
    fun sizedVout(): SizedVlcVout = sizedVout ?: SizedVlcVout(super.getVLCVout()).also { sizedVout = it }

    /** Vue enveloppée si elle a déjà été créée, sinon `null`. */
    fun sizedVoutIfCreated(): SizedVlcVout? = sizedVout
}
