/*
 * Adapts an ExoLiveEngine to LivePlayerControl, mostly by passing calls through. In LIVE mode
 * seek, pause and resume return without reaching the engine, duration reads 0 and position is
 * clamped to at least 0. Other modes pass the engine's values through, with -1 for unknown. Track,
 * diagnostic and info calls delegate to the top-level functions next to the engine, so they give
 * empty lists or placeholder values when called off the main thread.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.exoplayer.ExoPlayer
import org.videolan.libvlc.MediaPlayer

/** LivePlayerControl over ExoLiveEngine; in LIVE mode seek, pause and resume are ignored. */
internal class ExoLivePlayerControl(private val engine: ExoLiveEngine) : LivePlayerControl {
    override val engineLabel: String = "Android"
    override val engineDetailLabel: String get() = engine.engineDetailLabel()
    override val prefSuffix: String = "exo"
    override val isPlaying: Boolean get() = engine.isPlayingLikeVlc
    override val positionMs: Long
        get() = if (engine.mode == ExoEngineMode.LIVE) engine.currentPositionMs().coerceAtLeast(0L)
            else engine.currentPositionMs()
    override val durationMs: Long
        get() = if (engine.mode == ExoEngineMode.LIVE) 0L else engine.durationMsOrUnknown()
    override val chainUrlStartOffsetMs: Long get() = engine.chainUrlStartOffsetMs()
    override val unsupportedMediaReason: String? get() = engine.unsupportedMediaReason
    override fun seekTo(positionMs: Long, fast: Boolean) {
        if (engine.mode == ExoEngineMode.LIVE) return
        engine.postSeek(positionMs, fast)
    }
    /**
     * Null until the first error; after that, the error label followed by its age suffix from
     * lastErrorAge.
     */
    override val lastErrorLabel: String?
        get() = engine.lastErrorLabel?.plus(engine.lastErrorAge())
    override val diagnosticRows: List<Pair<String, String>> get() = engine.diagnosticRows()
    override val errorTraces: List<String> get() = engine.errorTraces()
    /**
     * Reads the player directly, so it gives -1 off the main thread or once the player is gone.
     */
    override val bufferedMsOnMain: Long get() = engine.peekPlayerOnMain()?.totalBufferedDuration ?: -1L
    override fun pause() { if (engine.mode == ExoEngineMode.LIVE) return; engine.pause() }
    override fun resume() { if (engine.mode == ExoEngineMode.LIVE) return; engine.resume() }
    override fun setResizeMode(scale: MediaPlayer.ScaleType) = engine.setResizeMode(scale)
    override fun audioTracks(): List<VlcTrack> = audioTracks(engine)
    override fun subtitleTracks(labelOverrides: Map<String, String>): List<VlcTrack> =
        subtitleTracks(engine, labelOverrides)
    override fun selectAudioTrack(id: String) = selectAudioTrack(engine, id)
    override fun selectSubtitleTrack(id: String) = selectSubtitleTrack(engine, id)
    override fun reportAudioTrack(passthroughSetting: Boolean): DiagnosticSound.Track =
        reportAudioTrack(engine)
    override fun buildInfo(
        bufferedPercent: Int,
        audioLabel: String?,
        contentType: String?,
    ): PlayerInfoSnapshot = buildInfo(engine, bufferedPercent, audioLabel)
}
