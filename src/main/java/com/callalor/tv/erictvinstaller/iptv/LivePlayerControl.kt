package com.callalor.tv.erictvinstaller.iptv

import org.videolan.libvlc.MediaPlayer

/**
 * Contrôle commun d'un moteur de lecture Live, qui sépare le pilotage du moteur
 * concret caché dans la vue.
 */
internal interface LivePlayerControl {
    // --- Pilotage transport ---
    fun resume()
    fun pause()
    val isPlaying: Boolean
    fun seekTo(positionMs: Long, fast: Boolean)
    fun setResizeMode(scale: MediaPlayer.ScaleType)

    // --- Pistes ---
    fun audioTracks(): List<VlcTrack>
    fun selectAudioTrack(id: String)
    fun subtitleTracks(labelOverrides: Map<String, String>): List<VlcTrack>
    fun selectSubtitleTrack(id: String)

    // --- Temps / buffer ---
    val positionMs: Long
    val durationMs: Long
    val bufferedMsOnMain: Long

    // --- Diagnostic ---
    val engineLabel: String
    /** Suffixe des préférences de piste propres à ce moteur. */
    val prefSuffix: String
    /** Descripteur détaillé du moteur ; par défaut [engineLabel]. */
    val engineDetailLabel: String get() = engineLabel
    /**
     * Each pair is a label and its value for display.
     */
    val diagnosticRows: List<Pair<String, String>>
    /** Instantané des informations de lecture courantes. */
    fun buildInfo(
        bufferedPercent: Int,
        audioLabel: String?,
        contentType: String?,
    ): PlayerInfoSnapshot
    val lastErrorLabel: String?
    val errorTraces: List<String>
    val unsupportedMediaReason: String?

    /** Piste audio à rapporter au diagnostic son ; aucune par défaut. */
    fun reportAudioTrack(passthroughSetting: Boolean): DiagnosticSound.Track? = null

    /**
     * Defaults to 0 ms for implementations that do not override it.
     */
    val chainUrlStartOffsetMs: Long get() = 0L
}
