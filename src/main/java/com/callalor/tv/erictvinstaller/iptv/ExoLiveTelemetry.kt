/*
 * Collects playback statistics for one session from three kinds of ExoPlayer callback:
 * frame-render notices, analytics events (drops, audio underruns, bandwidth, internal
 * discontinuities) and data-source byte transfers, all folded into atomic or volatile fields. The
 * owner calls attachPlayer before polling and detachPlayer when the player goes away.
 * peekRenderCounters and peekLiveStatsSnapshot return null while no player is attached. When
 * SharedLiveStatsTrace is enabled, the first snapshot also starts a main-looper loop that
 * refreshes the position and the decoder's exact drop count every ten seconds. Later snapshots
 * report whichever of the two drop counts is higher.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Métriques côté Media3 (stats opt-in) : position, frames, bitrate, octets/s.
 * Listeners + lecture du player quand les stats debug sont actives.
 */
internal class ExoLiveTelemetry(private val sessionId: Int) :
    AnalyticsListener,
    TransferListener,
    VideoFrameMetadataListener {

    /**
     * These counters are atomics, so callbacks can increment them while the peek methods read them
     * without a lock. Nothing resets them, so they keep growing across detach and re-attach.
     */
    val renderedFrames = AtomicLong(0L)
    val droppedFrames = AtomicLong(0L)
    val playedAudioBuffers = AtomicLong(0L)
    val audioUnderruns = AtomicLong(0L)
    val demuxReadBytes = AtomicLong(0L)
    val discontinuities = AtomicLong(0L)

    /**
     * This holds the last bitrate estimate from onBandwidthEstimate and is not part of the
     * snapshot.
     */
    @Volatile
    var bandwidthBps: Long = 0L
        private set

    @Volatile
    private var playerRef: ExoPlayer? = null

    @Volatile
    var playerAlive: Boolean = false
        private set

    /**
     * The value -1 means the position is unknown. It is written by the refresh loop and reset by
     * detachPlayer.
     */
    @Volatile
    var positionMsMirror: Long = -1L

    @Volatile
    var inputBytesPerSecond: Long = 0L
        private set

    /**
     * rateLock guards the window start and its byte total; the computed rate is published through
     * the volatile inputBytesPerSecond.
     */
    private val rateLock = Any()
    private var rateWindowStartMs = 0L
    private var rateWindowBytes = 0L

    /**
     * The value 0 means no bytes have arrived yet, and the snapshot treats that as stale.
     */
    @Volatile
    private var lastBytesAtMs = 0L

    /** Compteurs de rendu Exo ; null si aucun player n'est attaché. */
    fun peekRenderCounters(generation: Long): VlcRenderCounters? {
        if (!playerAlive) return null
        val rendered = renderedFrames.get()
        // Only render callbacks are counted, so the same figure serves as both decoded and
        // displayed frames.
        return VlcRenderCounters(
            decodedVideo = rendered,
            displayedPictures = rendered,
            playedAudioBuffers = playedAudioBuffers.get(),
            mediaGeneration = generation,
        )
    }

    /**
     * This stops the refresh loop and folds the exact drop total into the base, so the next
     * player's decoder counts add on top. For example, a total of 12 becomes a base of 12, and 3
     * new drops then read as 15.
     */
    fun detachPlayer() {
        playerRef = null
        playerAlive = false
        positionMsMirror = -1L
        mainHandler.removeCallbacks(optInRefresh)
        // The flag is cleared after removing the pending callback so that the next snapshot can
        // start a fresh loop.
        optInRefreshStarted.set(false)
        exactDroppedBase = maxOf(exactDroppedTotal, 0L)
        exactCountersRef = null
    }

    fun attachPlayer(player: ExoPlayer) {
        playerRef = player
        playerAlive = true
    }

    fun onAudioBufferHandled() {
        playedAudioBuffers.incrementAndGet()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val optInRefreshStarted = AtomicBoolean(false)
    /**
     * The counters object is compared by identity to detect a new decoder session.
     */
    private var exactCountersRef: DecoderCounters? = null
    private var exactDroppedBase = 0L

    @Volatile
    private var exactDroppedTotal: Long = -1L

    /**
     * This runnable reposts itself every OPT_IN_REFRESH_MS while a player is attached. With no
     * player it clears the started flag and stops.
     */
    private val optInRefresh = object : Runnable {
        override fun run() {
            val player = playerRef
            if (player == null) {
                optInRefreshStarted.set(false)
                return
            }
            // runCatching swallows failures from reading the player, so the loop is still
            // rescheduled.
            runCatching {
                positionMsMirror = player.currentPosition
                // Préserve les drops cumulés des sessions décodeur précédentes.
                @Suppress("DEPRECATION")
                player.videoDecoderCounters?.let { counters ->
                    if (exactCountersRef != null && exactCountersRef !== counters) {
                        // A different counters instance means the decoder was recreated. For
                        // example, an old total of 7 becomes the base, and 2 new drops give 9.
                        exactDroppedBase = maxOf(exactDroppedTotal, 0L)
                    }
                    exactCountersRef = counters
                    // ensureUpdated makes droppedBufferCount current before it is read.
                    counters.ensureUpdated()
                    exactDroppedTotal = exactDroppedBase + counters.droppedBufferCount.toLong()
                }
            }
            mainHandler.postDelayed(this, OPT_IN_REFRESH_MS)
        }
    }

    private fun ensureOptInRefreshStarted() {
        // The compare-and-set guarantees only one loop runs, however many snapshots are requested.
        if (!SharedLiveStatsTrace.enabled) return
        if (!optInRefreshStarted.compareAndSet(false, true)) return
        Log.i(
            LOG_TAG,
            "EXO_TELEMETRY_OPTIN session=$sessionId refreshMs=$OPT_IN_REFRESH_MS",
        )
        // The first refresh runs at once rather than after the delay.
        mainHandler.post(optInRefresh)
    }

    fun peekLiveStatsSnapshot(generation: Long, isPlaying: Boolean): VlcLiveStatsSnapshot? {
        if (!playerAlive) return null
        ensureOptInRefreshStarted()
        val rendered = renderedFrames.get()
        // Bytes count as fresh only if some arrived within RATE_STALE_MS. Otherwise the reported
        // bitrate drops to 0.
        val lastBytesAtMs = this.lastBytesAtMs
        val bytesFresh = lastBytesAtMs != 0L &&
            SystemClock.elapsedRealtime() - lastBytesAtMs <= RATE_STALE_MS
        // Drops des listeners, ou compteur exact du décodeur s'il est plus élevé.
        val dropped = maxOf(droppedFrames.get(), exactDroppedTotal)
        // The inputBitrate field is bytes per second divided by one million, so 500,000 B/s is
        // reported as 0.5.
        return VlcLiveStatsSnapshot(
            sessionId = sessionId,
            mediaGeneration = generation,
            isPlaying = isPlaying,
            timeMs = positionMsMirror,
            decodedVideo = rendered,
            displayedPictures = rendered,
            lostPictures = dropped,
            playedAudioBuffers = playedAudioBuffers.get(),
            lostAudioBuffers = audioUnderruns.get(),
            demuxReadBytes = demuxReadBytes.get(),
            // Resyncs of exots.FieldPairH264Reader (RESYNC_COUNT) once that reader is in the build.
            demuxCorrupted = 0L,
            demuxDiscontinuity = discontinuities.get(),
            // Débit nul si aucun octet reçu récemment.
            inputBitrate = if (bytesFresh) inputBytesPerSecond / 1_000_000f else 0f,
        )
    }

    @Suppress("DEPRECATION")
    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
        renderedFrames.incrementAndGet()
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, count: Int, elapsedMs: Long) {
        // Events with a non-positive count leave the total unchanged.
        if (count > 0) {
            droppedFrames.addAndGet(count.toLong())
        }
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        // Each underrun event counts as one lost audio buffer, whatever its size.
        audioUnderruns.incrementAndGet()
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        bandwidthBps = bitrateEstimate
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only internal discontinuities are counted; seeks and other reasons are ignored.
        if (reason == Player.DISCONTINUITY_REASON_INTERNAL) {
            discontinuities.incrementAndGet()
        }
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Zero-length transfers are ignored, so they neither refresh freshness nor touch the
        // window.
        if (bytesTransferred <= 0) return
        demuxReadBytes.addAndGet(bytesTransferred.toLong())
        val nowMs = SystemClock.elapsedRealtime()
        lastBytesAtMs = nowMs
        synchronized(rateLock) {
            // The first transfer opens the measuring window.
            if (rateWindowStartMs == 0L) {
                rateWindowStartMs = nowMs
                rateWindowBytes = 0L
            }
            rateWindowBytes += bytesTransferred.toLong()
            val elapsed = nowMs - rateWindowStartMs
            // The rate is recomputed only when a transfer lands after the window has elapsed. For
            // example, 1,000,000 bytes over 2,500 ms gives 400,000 B/s, and then a new window
            // starts.
            if (elapsed >= RATE_WINDOW_MS) {
                inputBytesPerSecond = rateWindowBytes * 1000L / elapsed
                rateWindowStartMs = nowMs
                rateWindowBytes = 0L
            }
        }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    private companion object {
        const val OPT_IN_REFRESH_MS = 10_000L
        const val RATE_WINDOW_MS = 2_000L
        /**
         * This is twice the window, so a rate is reported as stale once no bytes have arrived for
         * two windows.
         */
        const val RATE_STALE_MS = 4_000L
        const val LOG_TAG = "EricTV.Vlc"
    }
}
