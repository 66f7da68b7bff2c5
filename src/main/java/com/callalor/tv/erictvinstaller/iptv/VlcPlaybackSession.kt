package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Une session de lecture : un contenu à la fois, joué par libVLC ([SubtitleAwareMediaPlayer],
 * vue [SizedVlcVout]) ou, quand [PlayerEnginePreferences.androidModeFor] le choisit, par le
 * moteur Android ([ExoLiveEngine], alors exposé par [androidLiveEngine]).
 *
 * [contentTypeHintMode] est le type de contenu (LIVE, VOD, EPISODE, REPLAY, TIMESHIFT, RADIO,
 * TRAILER) : il choisit le moteur, la sortie audio initiale et l'étiquette de fin de session.
 * Les arrêts natifs longs (release) se font sur [VlcTeardownDispatcher.io].
 */
class VlcPlaybackSession(
    context: Context,
    val contentTypeHintMode: String? = null,
) {
    val appContext: Context = context.applicationContext
    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())
    private val sessionId = NEXT_ID.incrementAndGet()
    private val teardownDone = CountDownLatch(1)

    @Volatile var released: Boolean = false
        private set
    @Volatile private var tearingDown = false
    @Volatile var abandonedAfterNativeHang: Boolean = false
        private set
    /** Called once (main thread) when a native call hangs and the session is given up. */
    @Volatile var onAbandonedAfterNativeHang: (() -> Unit)? = null
    /** Called when the shared live surface host lets go of this session's surface. */
    @Volatile var onSharedLiveSurfaceDetached: (() -> Unit)? = null
    @Volatile var androidLiveEngine: ExoLiveEngine? = null
        private set

    @Volatile private var libVlcInstance: LibVLC? = null
    @Volatile private var player: SubtitleAwareMediaPlayer? = null
    @Volatile private var eventListener: MediaPlayer.EventListener? = null
    @Volatile private var preparedMarker: Any? = null
    @Volatile private var nativeStopInFlight = false
    @Volatile private var mediaGeneration = 0L
    @Volatile private var liveHostGeometry: VlcWindowSize? = null
    @Volatile private var catchupStreamOpenedAtMs = 0L
    /** The local relay VLC reads a catch-up through ([CatchupTsRelayCore]), or null. */
    @Volatile private var catchupRelay: CatchupTsRelayCore? = null
    /** Resume position of a film or episode, sought once VLC plays (0: none). */
    @Volatile private var pendingStartPositionMs = 0L

    init { liveVlcSessions.add(this) }

    /** The LibVLC instance of this session, created on first use (loads the native library). */
    val libVlc: LibVLC
        get() = synchronized(lock) {
            check(!released) { "session VLC libérée" }
            libVlcInstance ?: LibVLC(appContext, vlcOptions(contentTypeHintMode)).also { libVlcInstance = it }
        }

    /** The VLC player once created, for the surface hosts that attach their views to it. */
    val mediaPlayer: SubtitleAwareMediaPlayer? get() = player

    val isReleasedOrTearingDown: Boolean get() = released || tearingDown

    fun isAbandonedAfterNativeHang(): Boolean = abandonedAfterNativeHang

    /** The content type this session was opened for, as the catch-up registry compares it. */
    fun teardownTypeLabel(): String? = contentTypeHintMode

    fun setEventListener(listener: MediaPlayer.EventListener?) {
        eventListener = listener
    }

    /**
     * Starts [url]. True when the engine took the media, false when the session can't start
     * anything (released, or given up after a native hang). A failure to start throws; a live
     * channel whose VLC can't start goes to the Android engine as [LiveEngineOverride] allows.
     * On VLC a catch-up reads through the local relay while [throughRelay]; [catchupGrowing] (the
     * programme still runs) lets the relay fetch its continuation.
     */
    suspend fun play(
        url: String, headers: Map<String, String>, hwDecoding: Boolean, startPositionMs: Long = 0L,
        throughRelay: Boolean = true, catchupGrowing: Boolean = false,
    ): Boolean {
        if (isReleasedOrTearingDown || abandonedAfterNativeHang) return false
        if (contentTypeHintMode == "REPLAY" || contentTypeHintMode == "TIMESHIFT") {
            catchupStreamOpenedAtMs = SystemClock.elapsedRealtime()
        }
        PlayerEnginePreferences.androidModeFor(contentTypeHintMode, appContext, url)?.let { mode ->
            return playOnAndroid(mode, url, headers, startPositionMs)
        }
        pendingStartPositionMs = if (contentTypeHintMode == "VOD" || contentTypeHintMode == "EPISODE") startPositionMs.coerceAtLeast(0L) else 0L
        return try {
            val relayed = throughRelay && (contentTypeHintMode == "REPLAY" || contentTypeHintMode == "TIMESHIFT")
            withContext(Dispatchers.IO) {
                playOnVlc(if (relayed) openCatchupRelay(url, headers, catchupGrowing).localUrl else url.also { if (catchupRelay != null) closeCatchupRelayNow("direct") }, headers, hwDecoding)
            }
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (contentTypeHintMode != "LIVE" || LiveEngineOverride.androidFallbackUnsuitable()) throw t
            Log.w(TAG, "VLC_START_FAILED session=$sessionId (${t.javaClass.simpleName}: ${t.message}) -> moteur Android pour le direct", t)
            LiveEngineOverride.androidForNextLiveSession = true
            playOnAndroid(ExoEngineMode.LIVE, url, headers)
        }
    }

    private suspend fun playOnAndroid(mode: ExoEngineMode, url: String, headers: Map<String, String>, startPositionMs: Long = 0L): Boolean =
        withContext(Dispatchers.Main) {
            if (isReleasedOrTearingDown) return@withContext false
            player?.let { p -> runCatching { p.stop() } }
            val engine = androidLiveEngine?.takeIf { it.mode == mode && !it.released }
                ?: ExoLiveEngine(appContext, mode, sessionId).also { fresh ->
                    androidLiveEngine?.release()
                    androidLiveEngine = fresh
                }
            engine.onStateChanged = { state, error -> forwardAndroidState(state, error) }
            mediaGeneration += 1
            engine.play(url, headers, startPositionMs)
            true
        }

    /** The relay of [url] (this session's, or one parked for it), else a new one. */
    private fun openCatchupRelay(url: String, headers: Map<String, String>, growing: Boolean): CatchupTsRelayCore {
        catchupRelay?.takeIf { it.sourceUrl == url && !it.isClosed }?.let { return it }
        catchupRelay?.close("nouvelle_lecture")
        CatchupRelayRegistry.take(url)?.let { parked -> parked.parked = false; catchupRelay = parked; return parked }
        var relay: CatchupTsRelayCore? = null
        relay = CatchupTsRelayCore(url, contentTypeHintMode ?: "REPLAY", headers, growing) {
            // Nothing came through the relay: the listener hears the error VLC gets from it.
            main.post { if (catchupRelay === relay) eventListener?.onEvent(AndroidEngineEvent(MediaPlayer.Event.EncounteredError)) }
        }
        relay.start()
        catchupRelay = relay
        return relay
    }

    /** Bytes the catch-up relay served to VLC, or -1 when VLC reads no relay. */
    fun catchupRelayServedBytes(): Long = catchupRelay?.servedBytes?.get() ?: -1L

    private fun playOnVlc(url: String, headers: Map<String, String>, hwDecoding: Boolean): Boolean {
        androidLiveEngine?.let { engine -> androidLiveEngine = null; engine.release() }
        val p = synchronized(lock) {
            if (released) return false
            player ?: createPlayer().also { player = it }
        }
        val media = Media(libVlc, Uri.parse(url))
        try {
            media.setHWDecoderEnabled(hwDecoding, false)
            headers.forEach { (name, value) ->
                when {
                    name.equals("User-Agent", true) -> media.addOption(":http-user-agent=$value")
                    name.equals("Referer", true) -> media.addOption(":http-referrer=$value")
                }
            }
            media.addOption(":network-caching=${networkCachingMs(contentTypeHintMode)}")
            p.media = media
        } finally {
            media.release()
        }
        p.sizedVout().markMediaStart()
        preparedMarker = null
        mediaGeneration += 1
        p.play()
        Log.i(TAG, "VLC_PLAY session=$sessionId type=$contentTypeHintMode hw=$hwDecoding ${HttpsVlcRedirect.describe(url)}")
        return true
    }

    private fun createPlayer(): SubtitleAwareMediaPlayer {
        val p = SubtitleAwareMediaPlayer(libVlc)
        val mode = initialVlcAudioOutputMode(contentTypeHintMode, AudioPassthroughPreference.isEnabled(appContext))
        val configured = configureInitialVlcAudioOutput(
            mode,
            VlcPlaybackSessionAudioOutputConfigured1(p),
            VlcPlaybackSessionAudioOutputConfigured2(p),
            VlcPlaybackSessionAudioOutputConfigured3(p),
            vlcPrefersAudioTrackOutput(contentTypeHintMode, DeviceProfile.isAmazonFireTv()),
        )
        Log.i(TAG, "VLC_AUDIO_OUTPUT session=$sessionId mode=$mode ok=$configured")
        p.setEventListener { event -> onVlcEvent(event) }
        return p
    }

    private fun onVlcEvent(event: MediaPlayer.Event) {
        if (event.type == MediaPlayer.Event.Vout && event.voutCount > 0) applySubtitleWindow()
        if (event.type == MediaPlayer.Event.Playing && pendingStartPositionMs > 0L) {
            val startMs = pendingStartPositionMs
            pendingStartPositionMs = 0L
            runCatching { player?.setTime(startMs) }
        }
        eventListener?.onEvent(event)
    }

    /** Android engine states reach the listener as the VLC events they stand for. */
    private fun forwardAndroidState(state: Int, error: androidx.media3.common.PlaybackException?) {
        val type = when {
            error != null -> MediaPlayer.Event.EncounteredError
            state == androidx.media3.common.Player.STATE_READY -> MediaPlayer.Event.Playing
            state == androidx.media3.common.Player.STATE_BUFFERING -> MediaPlayer.Event.Buffering
            state == androidx.media3.common.Player.STATE_ENDED -> MediaPlayer.Event.EndReached
            else -> return
        }
        eventListener?.onEvent(AndroidEngineEvent(type))
    }

    /** Event built for the Android engine and the catch-up relay (the constructor is protected in libVLC). */
    private class AndroidEngineEvent(type: Int) : MediaPlayer.Event(type)

    fun peekIsPlaying(): Boolean {
        androidLiveEngine?.let { return it.isPlayingLikeVlc }
        if (isReleasedOrTearingDown || abandonedAfterNativeHang) return false
        return runCatching { player?.isPlaying == true }.getOrDefault(false)
    }

    /** Stops the media; the session can play again afterwards. */
    fun stop() {
        androidLiveEngine?.stop()
        val p = player ?: return
        if (released || abandonedAfterNativeHang) return
        nativeStopInFlight = true
        try {
            runCatching { p.stop() }
        } finally {
            nativeStopInFlight = false
        }
    }

    /** Lets go of the video views (and the Android engine's surface) without stopping. */
    suspend fun detach() {
        withContext(Dispatchers.Main) {
            androidLiveEngine?.detachSurface()
            val p = player ?: return@withContext
            if (released || abandonedAfterNativeHang) return@withContext
            runCatching { if (p.vlcVout.areViewsAttached()) p.detachViews() }
        }
    }

    /**
     * Called before the surface under the video goes away ([reason] is logged), so the native
     * vout never draws into a dead surface. [force] repeats the detach even when already done.
     */
    fun prepareForSurfaceDispose(reason: String, force: Boolean = false) {
        androidLiveEngine?.detachSurface()
        val p = player
        val action = VlcSurfaceDisposePolicy.decide(
            released = released,
            playerPresent = p != null,
            abandoned = abandonedAfterNativeHang,
            alreadyPrepared = !force && VlcSurfaceDisposePolicy.deferredStepStillWanted(preparedMarker, p),
            nativeStopInFlight = nativeStopInFlight,
        )
        if (VlcSurfaceDisposePolicy.marksPlayerPrepared(action)) preparedMarker = p
        Log.i(TAG, "VLC_SURFACE_DISPOSE session=$sessionId raison=$reason action=$action")
        when {
            VlcSurfaceDisposePolicy.runsNativeOnCaller(action) -> runCatching { p!!.detachViews() }
            action == VlcSurfaceDisposePolicy.Action.DEFER_STOP_IN_FLIGHT -> main.post {
                if (VlcSurfaceDisposePolicy.deferredStepStillWanted(preparedMarker, player)) runCatching { player?.detachViews() }
            }
            else -> Unit
        }
    }

    /** Size of the live host, the reference for the subtitle window while subtitles are shown. */
    fun noteLiveHostGeometry(widthPx: Int, heightPx: Int) {
        liveHostGeometry = VlcWindowSize(widthPx, heightPx)
        applySubtitleWindow()
    }

    private fun applySubtitleWindow() {
        val p = player ?: return
        if (released || abandonedAfterNativeHang) return
        runCatching {
            val vout = p.sizedVoutIfCreated() ?: return
            val forced = VlcSubtitleWindowPolicy.forcedWindowSize(
                subtitlesActive = p.spuTrack != -1,
                surfacesAttached = vout.areViewsAttached(),
                reference = liveHostGeometry,
            )
            vout.applyForced(forced)
        }
    }

    /** Playback statistics of the current media (VLC's or the Android engine's), or null. */
    fun peekLiveStatsSnapshot(): VlcLiveStatsSnapshot? {
        androidLiveEngine?.let { engine -> return engine.peekLiveStatsSnapshot(mediaGeneration) }
        if (isReleasedOrTearingDown || abandonedAfterNativeHang) return null
        val p = player ?: return null
        val stats = p.media?.let { media -> try { media.stats } finally { media.release() } } ?: return null
        return VlcLiveStatsSnapshot(
                sessionId = sessionId,
                mediaGeneration = mediaGeneration,
                isPlaying = p.isPlaying,
                timeMs = p.time,
                decodedVideo = stats.decodedVideo.toLong(),
                displayedPictures = stats.displayedPictures.toLong(),
                lostPictures = stats.lostPictures.toLong(),
                playedAudioBuffers = stats.playedAbuffers.toLong(),
                lostAudioBuffers = stats.lostAbuffers.toLong(),
                demuxReadBytes = stats.demuxReadBytes.toLong(),
                demuxCorrupted = stats.demuxCorrupted.toLong(),
                demuxDiscontinuity = stats.demuxDiscontinuity.toLong(),
                inputBitrate = stats.inputBitrate,
            )
    }

    /**
     * Asks the native player for its state, as the UI does. A player that doesn't answer within
     * [NATIVE_PROBE_TIMEOUT_MS] is hung: the session is abandoned (never touched natively again).
     */
    suspend fun probeNativeForUi(logAnswer: Boolean) {
        val p = player ?: return
        if (isReleasedOrTearingDown || abandonedAfterNativeHang) return
        val query = CoroutineScope(Dispatchers.IO).async { p.isPlaying to p.time }
        val answer = withTimeoutOrNull(NATIVE_PROBE_TIMEOUT_MS) {
            query.await()
        }
        if (answer == null) {
            abandonAfterNativeHang("probe")
        } else if (logAnswer) {
            Log.i(TAG, "VLC_PROBE session=$sessionId playing=${answer.first} time=${answer.second}")
        }
    }

    private fun abandonAfterNativeHang(where: String) {
        if (abandonedAfterNativeHang) return
        abandonedAfterNativeHang = true
        Log.w(TAG, "VLC_NATIVE_HANG session=$sessionId etape=$where -> session abandonnee")
        main.post { onAbandonedAfterNativeHang?.invoke() }
    }

    /** Closes the catch-up stream now (HTTP connections of the Android engine included). */
    fun closeCatchupRelayNow(reason: String) {
        Log.i(TAG, "CATCHUP_RELAY_CLOSE session=$sessionId raison=$reason")
        androidLiveEngine?.httpClient?.closeStreamNow()
        catchupRelay?.close(reason)
        catchupRelay = null
    }

    /**
     * Parks the relay in [CatchupRelayRegistry] when the next item replays the same programme (false:
     * still open), else closes it (true).
     */
    fun parkOrCloseCatchupRelayNow(reason: String): Boolean {
        val relay = catchupRelay
        if (relay != null && CatchupRelayRegistry.park(relay)) {
            relay.parked = true
            catchupRelay = null
            Log.i(TAG, "CATCHUP_RELAY_PARK session=$sessionId raison=$reason")
            return false
        }
        closeCatchupRelayNow(reason)
        return true
    }

    /** Logs how long the catch-up stream stayed open, once. */
    fun markCatchupStreamClosedNowIfOpen() {
        val openedAt = catchupStreamOpenedAtMs
        if (openedAt == 0L) return
        catchupStreamOpenedAtMs = 0L
        Log.i(TAG, "CATCHUP_STREAM_CLOSED session=$sessionId ouvert_ms=${SystemClock.elapsedRealtime() - openedAt}")
    }

    /**
     * Releases the players and LibVLC (blocking: callers run it on [VlcTeardownDispatcher.io]).
     * A session abandoned after a hang is not touched natively. Safe to call more than once.
     */
    fun release() {
        synchronized(lock) {
            if (released || tearingDown) return
            tearingDown = true
        }
        try {
            androidLiveEngine?.release()
            val p = player
            val vlc = libVlcInstance
            if (!abandonedAfterNativeHang && (p != null || vlc != null)) {
                runCatching { p?.setEventListener(null) }
                runCatching { p?.stop() }
                val ok = attemptVlcNativeRelease({ p?.release() }, { vlc?.release() })
                Log.i(TAG, "VLC_RELEASE session=$sessionId ok=$ok")
            }
        } finally {
            player = null
            libVlcInstance = null
            released = true
            tearingDown = false
            teardownDone.countDown()
        }
    }

    /** Waits until [release] has finished; false when [timeoutNanos] ran out first. */
    fun awaitTeardownCompletion(timeoutNanos: Long): Boolean =
        teardownDone.await(timeoutNanos, TimeUnit.NANOSECONDS)

    companion object {
        private const val TAG = "EricTV.Vlc"
        private val NEXT_ID = AtomicInteger(0)
        const val NATIVE_PROBE_TIMEOUT_MS = 3_000L

        /** Network cache of a media: short for live, longer for files and catch-up. */
        internal fun networkCachingMs(contentType: String?): Int = when (contentType) {
            "LIVE", "RADIO" -> 1_500
            "TRAILER" -> 1_000
            else -> 3_000
        }

        /** A mutable list: LibVLC adds its own options to it. */
        internal fun vlcOptions(contentType: String?): ArrayList<String> = arrayListOf(
            "--http-reconnect",
            "--stats",
            "--audio-time-stretch",
            "--network-caching=${networkCachingMs(contentType)}",
        )
    }
}
