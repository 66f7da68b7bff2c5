/*
 * Runs one Media3 ExoPlayer for a single playback session in live, VOD or catch-up mode, and picks
 * the renderers, buffer limits, extractors and retry policy for that mode. play must run on the
 * main thread. It builds the player on first use, sets the media source and starts a repeating
 * tick that copies position and duration into volatile fields, so other threads read those copies
 * and never the player. The player listener keeps the playing flag, the error fields and a bounded
 * error list up to date, then passes each state change or error to onStateChanged. The top-level
 * track and info functions reach the player only through onMain, which gives null off the main
 * thread.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.common.PlaybackException

/** Tag unique des logs Exo du coeur (grep EricTV.Vlc). */
private const val EXO_TAG = "EricTV.Vlc"

/** Codes d'erreur Exo traités comme média non supporté (décodeur, conteneur, manifeste). */
internal val EXO_UNSUPPORTED_ERROR_CODES = setOf(
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
)

/**
 * Moteur Android (Media3 ExoPlayer) d'une session de lecture : LIVE (TS ou HLS), VOD ou catchup,
 * rendu dans un [ExoLiveVideoLayout]. Le player vit sur le fil principal ; les lectures d'état
 * (position, durée, lecture en cours) passent par des miroirs lisibles depuis tout fil.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class ExoLiveEngine(context: android.content.Context, val mode: ExoEngineMode, private val sessionId: Int) {
    // Application context, kept so the player builder and reportAudioTrack never hold an activity.
    internal val appContext: android.content.Context = context.applicationContext
    // Handler for the main looper; every player call that may come from another thread is posted
    // here.
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    // Its OkHttp client feeds every data source built in mediaSourceFor, and stop and release
    // cancel its open calls.
    val httpClient = ExoLiveHttpClient(providerStream = true)
    // One object serves as analytics listener, frame metadata listener and transfer listener, and
    // it also keeps the dropped and rendered frame counters.
    internal val telemetry = ExoLiveTelemetry(sessionId)
    // Incremented by LiveAudioSink and shown as "Tampons audio" in diagnosticRows.
    private val playedAudioBuffers = java.util.concurrent.atomic.AtomicLong(0L)
    // Newest error first, trimmed in onPlayerError to at most MAX_ERROR_TRACES entries.
    private val errors = java.util.concurrent.ConcurrentLinkedDeque<String>()

    // Set in play and cleared by the release runnable, both on the main thread; it is volatile so
    // other threads see the null after release.
    @Volatile private var player: androidx.media3.exoplayer.ExoPlayer? = null
    @Volatile private var layout: ExoLiveVideoLayout? = null
    // Both mirrors stay at -1 until the first tick has run.
    @Volatile private var positionMirrorMs = -1L
    @Volatile private var durationMirrorMs = -1L
    // Set from play's start position, clamped to 0, and returned unchanged by
    // chainUrlStartOffsetMs.
    @Volatile private var chainStartOffsetMs = 0L
    // elapsedRealtime of the last error; 0 means no error yet, and lastErrorAge then returns an
    // empty string.
    @Volatile private var lastErrorAtMs = 0L
    // True only while the player is actually playing; errors, stop and release set it back to
    // false.
    @Volatile var isPlayingLikeVlc: Boolean = false
        private set
    // Holds the error code name of the last unsupported-media error; each play clears it.
    @Volatile var unsupportedMediaReason: String? = null
        private set
    @Volatile var lastErrorLabel: String? = null
        private set
    // One-way flag: once set, play fails its check and release returns at once.
    @Volatile var released: Boolean = false
        private set

    /** Called on the main thread for each state change and error, the way VLC sends its events. */
    var onStateChanged: ((playbackState: Int, error: androidx.media3.common.PlaybackException?) -> Unit)? = null

    // Runs on the main handler and reposts itself while a player exists; once player is null it
    // returns without reposting, so the chain ends by itself.
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            positionMirrorMs = p.currentPosition
            // C.TIME_UNSET becomes -1, the same unknown value readers see before the first tick,
            // e.g. for a live stream with no known duration.
            durationMirrorMs = p.duration.let { if (it == androidx.media3.common.C.TIME_UNSET) -1L else it }
            telemetry.positionMsMirror = positionMirrorMs
            main.postDelayed(this, tickMs())
        }
    }

    // Interval between mirror updates for each mode; in LIVE this is 400 ms, so the position read
    // elsewhere can be up to one interval old.
    private fun tickMs(): Long = when (mode) {
        ExoEngineMode.LIVE -> ExoLivePolicy.BUFFERING_TICK_MS
        ExoEngineMode.VOD -> ExoVodPolicy.TIME_TICK_MS
        ExoEngineMode.CATCHUP -> ExoCatchupPolicy.TIME_TICK_MS
    }

    /** Starts [url] on the main thread; [headers] go with every request (User-Agent included). */
    fun play(url: String, headers: Map<String, String>, startPositionMs: Long = 0L) {
        // The player is built and driven here, so a call from another thread fails fast with
        // IllegalStateException.
        check(android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) { "ExoLiveEngine.play hors du fil principal" }
        check(!released) { "moteur Android libéré" }
        // The player is reused across play calls, so switching URLs keeps the same renderers and
        // listeners.
        val p = player ?: buildPlayer().also { player = it }
        unsupportedMediaReason = null
        // Negative start positions are stored as 0.
        chainStartOffsetMs = startPositionMs.coerceAtLeast(0L)
        p.setMediaSource(mediaSourceFor(url, headers))
        // The seek is issued before prepare and only for VOD and catch-up; a live start position
        // is kept as the offset but never sought.
        if (startPositionMs > 0L && mode != ExoEngineMode.LIVE) p.seekTo(startPositionMs)
        p.playWhenReady = true
        p.prepare()
        // Remove first, then post, so repeated play calls never run two tick chains side by side.
        main.removeCallbacks(tick)
        main.post(tick)
        android.util.Log.i(EXO_TAG, "EXO_PLAY mode=$mode session=$sessionId ${HttpsVlcRedirect.describe(url)}")
    }

    // Builds the player once per engine; its listener captures p, so every callback refers to this
    // player instance.
    private fun buildPlayer(): androidx.media3.exoplayer.ExoPlayer {
        // Wraps the default audio sink in LiveAudioSink, which counts buffers into
        // playedAudioBuffers and is PCM-only whenever the passthrough preference is off.
        val renderers = object : androidx.media3.exoplayer.DefaultRenderersFactory(appContext) {
            override fun buildAudioSink(context: android.content.Context, floatOutput: Boolean, audioTrackPlaybackParams: Boolean) =
                LiveAudioSink(super.buildAudioSink(context, floatOutput, audioTrackPlaybackParams)!!, playedAudioBuffers,
                    pcmOnly = !AudioPassthroughPreference.isEnabled(context))

            // Replaces the default video renderer list with a single FireOsVideoRenderer around a
            // MediaCodecVideoRenderer, and keeps the selector, fallback, event handler and joining
            // time that were passed in.
            override fun buildVideoRenderers(
                context: android.content.Context, extensionRendererMode: Int,
                mediaCodecSelector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector, enableDecoderFallback: Boolean,
                eventHandler: android.os.Handler, eventListener: androidx.media3.exoplayer.video.VideoRendererEventListener,
                allowedVideoJoiningTimeMs: Long, out: java.util.ArrayList<androidx.media3.exoplayer.Renderer>,
            ) {
                // A dropped-frame count is reported to the listener once 50 frames have been
                // dropped.
                out += FireOsVideoRenderer(
                    androidx.media3.exoplayer.video.MediaCodecVideoRenderer.Builder(context)
                        .setMediaCodecSelector(mediaCodecSelector).setEnableDecoderFallback(enableDecoderFallback)
                        .setEventHandler(eventHandler).setEventListener(eventListener)
                        .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs).setMaxDroppedFramesToNotify(50),
                )
            }
        }.setEnableDecoderFallback(ExoLivePolicy.DECODER_FALLBACK)
        // Each mode sets min and max buffer, start and restart thresholds and a byte target; only
        // VOD also keeps a back buffer.
        val load = androidx.media3.exoplayer.DefaultLoadControl.Builder().apply {
            when (mode) {
                ExoEngineMode.LIVE -> setBufferDurationsMs(ExoLivePolicy.MIN_BUFFER_MS, ExoLivePolicy.MAX_BUFFER_MS,
                    ExoLivePolicy.BUFFER_FOR_PLAYBACK_MS, ExoLivePolicy.BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                    .setTargetBufferBytes(ExoLivePolicy.targetBufferBytes())
                    .setPrioritizeTimeOverSizeThresholds(ExoLivePolicy.PRIORITIZE_TIME_OVER_SIZE)
                ExoEngineMode.VOD -> setBufferDurationsMs(ExoVodPolicy.MIN_BUFFER_MS, ExoVodPolicy.MAX_BUFFER_MS,
                    ExoVodPolicy.BUFFER_FOR_PLAYBACK_MS, ExoVodPolicy.BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                    .setTargetBufferBytes(ExoVodPolicy.targetBufferBytes())
                    .setPrioritizeTimeOverSizeThresholds(ExoVodPolicy.PRIORITIZE_TIME_OVER_SIZE)
                    .setBackBuffer(ExoVodPolicy.BACK_BUFFER_MS, ExoVodPolicy.RETAIN_BACK_BUFFER_FROM_KEYFRAME)
                ExoEngineMode.CATCHUP -> setBufferDurationsMs(ExoCatchupPolicy.MIN_BUFFER_MS, ExoCatchupPolicy.MAX_BUFFER_MS,
                    ExoCatchupPolicy.BUFFER_FOR_PLAYBACK_MS, ExoCatchupPolicy.BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                    .setTargetBufferBytes(ExoCatchupPolicy.targetBufferBytes())
                    .setPrioritizeTimeOverSizeThresholds(ExoCatchupPolicy.PRIORITIZE_TIME_OVER_SIZE)
            }
        }.build()
        // A release that has not finished after RELEASE_TIMEOUT_MS, or a surface detach after
        // DETACH_SURFACE_TIMEOUT_MS, is reported as an error instead of blocking longer.
        val p = androidx.media3.exoplayer.ExoPlayer.Builder(appContext, renderers)
            .setLoadControl(load)
            .setReleaseTimeoutMs(ExoLivePolicy.RELEASE_TIMEOUT_MS)
            .setDetachSurfaceTimeoutMs(ExoLivePolicy.DETACH_SURFACE_TIMEOUT_MS)
            .build()
        p.videoChangeFrameRateStrategy = ExoLivePolicy.VIDEO_CHANGE_FRAME_RATE_STRATEGY
        p.addAnalyticsListener(telemetry)
        p.setVideoFrameMetadataListener(telemetry)
        // Every callback runs on the main thread, which is also where onStateChanged is documented
        // to run.
        p.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Playing requires both playWhenReady and READY, so a paused but ready player
                // counts as not playing.
                isPlayingLikeVlc = p.playWhenReady && playbackState == androidx.media3.common.Player.STATE_READY
                onStateChanged?.invoke(playbackState, null)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingLikeVlc = isPlaying
            }

            // Records the error in the fields that diagnostics read, then reports it to
            // onStateChanged as an IDLE state that carries the error.
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                isPlayingLikeVlc = false
                lastErrorLabel = "${error.errorCodeName} (${error.errorCode})"
                lastErrorAtMs = android.os.SystemClock.elapsedRealtime()
                // Only decoder, container and manifest codes mark the media as unsupported;
                // network errors leave unsupportedMediaReason unchanged.
                if (error.errorCode in EXO_UNSUPPORTED_ERROR_CODES) unsupportedMediaReason = error.errorCodeName
                errors.addFirst("${System.currentTimeMillis()} ${error.errorCodeName}: ${error.cause?.message ?: error.message}")
                // Trims from the oldest end: a ninth error pushes the first one out, so eight
                // remain.
                while (errors.size > MAX_ERROR_TRACES) errors.pollLast()
                android.util.Log.w(EXO_TAG, "EXO_ERROR mode=$mode session=$sessionId code=${error.errorCodeName}")
                onStateChanged?.invoke(androidx.media3.common.Player.STATE_IDLE, error)
            }

            // Size changes while no layout is attached are dropped; attaching later does not
            // replay them.
            override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
                layout?.setVideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio)
            }

            // Subtitle cues go to the layout's subtitle view when one is attached.
            override fun onCues(cueGroup: androidx.media3.common.text.CueGroup) {
                layout?.subtitleView?.setCues(cueGroup.cues)
            }
        })
        // Telemetry gets the player before any layout is attached, and an existing layout is bound
        // right away so video reaches it on first play.
        telemetry.attachPlayer(p)
        layout?.let { attachTo(p, it) }
        return p
    }

    // Splits the header map: the User-Agent is matched case-insensitively and sent as the user
    // agent, and every other header becomes a default request property, e.g. {"user-agent": "X",
    // "Referer": "Y"} gives user agent X and a Referer property.
    private fun mediaSourceFor(url: String, headers: Map<String, String>): androidx.media3.exoplayer.source.MediaSource {
        val dataSource = androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(httpClient.client)
            .setUserAgent(headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value)
            .setDefaultRequestProperties(headers.filterKeys { !it.equals("User-Agent", true) })
            .setTransferListener(telemetry)
        val item = androidx.media3.common.MediaItem.fromUri(url)
        // HLS is chosen only by the URL path extension "m3u8"; everything else is played as a
        // progressive stream.
        val hls = PlayerEnginePreferences.urlPathExtension(url) == "m3u8"
        if (hls && ExoLivePolicy.HLS_ENABLED) {
            return androidx.media3.exoplayer.hls.HlsMediaSource.Factory(dataSource)
                .setLoadErrorHandlingPolicy(androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(ExoLivePolicy.HTTP_MIN_LOADABLE_RETRY_COUNT))
                .createMediaSource(item)
        }
        // One growth state is shared by the catch-up extractor factory and the catch-up data
        // source; other modes create it but do not use it.
        val growth = TimeshiftGrowthState()
        val extractors = when (mode) {
            // Live uses a single TsExtractor with a fresh TimestampAdjuster(0), so only TS content
            // is recognised in this mode.
            ExoEngineMode.LIVE -> androidx.media3.extractor.ExtractorsFactory {
                arrayOf(androidx.media3.extractor.ts.TsExtractor(ExoLivePolicy.TS_EXTRACTOR_MODE,
                    androidx.media3.common.util.TimestampAdjuster(0L),
                    androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory(ExoLivePolicy.TS_EXTRACTOR_FLAGS)))
            }
            ExoEngineMode.VOD -> androidx.media3.extractor.DefaultExtractorsFactory()
            // A catch-up TS may still grow while it plays (programme on air): read through the growth core.
            ExoEngineMode.CATCHUP -> timeshiftGrowthExtractorsFactory(androidx.media3.extractor.DefaultExtractorsFactory()
                .setTsExtractorFlags(ExoLivePolicy.TS_EXTRACTOR_FLAGS)
                .setTsExtractorTimestampSearchBytes(ExoCatchupPolicy.TS_TIMESTAMP_SEARCH_BYTES), growth)
        }
        // Catch-up uses ExoChainedPieceLoadErrorPolicy, while live and VOD use the default policy
        // with their own minimum retry counts.
        val loadErrors = when (mode) {
            ExoEngineMode.LIVE -> androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(ExoLivePolicy.HTTP_MIN_LOADABLE_RETRY_COUNT)
            ExoEngineMode.VOD -> androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(ExoVodPolicy.HTTP_MIN_LOADABLE_RETRY_COUNT)
            ExoEngineMode.CATCHUP -> ExoChainedPieceLoadErrorPolicy(ExoCatchupPolicy.HTTP_MIN_LOADABLE_RETRY_COUNT)
        }
        // In catch-up each new data source is wrapped in TimeshiftGrowthDataSource with the shared
        // growth state.
        val source = if (mode == ExoEngineMode.CATCHUP) {
            androidx.media3.datasource.DataSource.Factory { TimeshiftGrowthDataSource(dataSource.createDataSource(), growth) }
        } else dataSource
        return androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(source, extractors)
            .setLoadErrorHandlingPolicy(loadErrors)
            .createMediaSource(item)
    }

    /** Draws into [target] (main thread); the player keeps it across restarts. */
    internal fun attachLayout(target: ExoLiveVideoLayout) {
        // The layout is stored even when no player exists yet, so buildPlayer can bind it later.
        layout = target
        player?.let { attachTo(it, target) }
    }

    // Only TextureView and SurfaceView are bound; any other view type leaves the player without a
    // video output.
    private fun attachTo(p: androidx.media3.exoplayer.ExoPlayer, target: ExoLiveVideoLayout) {
        when (val v = target.videoView) {
            is android.view.TextureView -> p.setVideoTextureView(v)
            is android.view.SurfaceView -> p.setVideoSurfaceView(v)
        }
    }

    /** Lets go of the surface before its view goes away (main thread). */
    fun detachSurface() {
        // Clears the player's hold on the current view only when the view type matches, then
        // forgets the layout even if no player exists.
        val p = player
        val v = layout?.videoView
        if (p != null && v is android.view.TextureView) p.clearVideoTextureView(v)
        if (p != null && v is android.view.SurfaceView) p.clearVideoSurfaceView(v)
        layout = null
    }

    // Returns the tick mirror, not the player: -1 before the first tick and up to one tick
    // interval old.
    fun currentPositionMs(): Long = positionMirrorMs

    fun durationMsOrUnknown(): Long = durationMirrorMs

    /** Media position of the first piece when the URL itself starts later than the programme. */
    fun chainUrlStartOffsetMs(): Long = chainStartOffsetMs

    // Fast seeks snap to the nearest sync frame and others use exact seeking; negative targets are
    // clamped to 0 and the seek is dropped if the player has gone.
    fun postSeek(positionMs: Long, fast: Boolean) {
        main.post {
            val p = player ?: return@post
            p.setSeekParameters(if (fast) androidx.media3.exoplayer.SeekParameters.CLOSEST_SYNC else androidx.media3.exoplayer.SeekParameters.DEFAULT)
            p.seekTo(positionMs.coerceAtLeast(0L))
        }
    }

    // Like resume, this is posted, so it takes effect after the calling thread returns and is
    // skipped once the player is null.
    fun pause() { main.post { player?.pause() } }

    fun resume() { main.post { player?.play() } }

    // Posted because the layout is a view and must be changed on the main thread.
    fun setResizeMode(scale: org.videolan.libvlc.MediaPlayer.ScaleType) { main.post { layout?.setResizeMode(scale) } }

    /** The player only when called on the main thread, where it may be read. */
    fun peekPlayerOnMain(): androidx.media3.exoplayer.ExoPlayer? =
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) player else null

    /** " (il y a 12 s)" after the last error label. */
    fun lastErrorAge(): String =
        if (lastErrorAtMs == 0L) "" else " (il y a ${(android.os.SystemClock.elapsedRealtime() - lastErrorAtMs) / 1000} s)"

    // Fixed French label per mode, shown as the "Moteur" diagnostic row.
    fun engineDetailLabel(): String = when (mode) {
        ExoEngineMode.LIVE -> "Android (ExoPlayer, direct)"
        ExoEngineMode.VOD -> "Android (ExoPlayer, VOD)"
        ExoEngineMode.CATCHUP -> "Android (ExoPlayer, replay)"
    }

    // The bandwidth is divided as an integer, e.g. 4,999 bps shows as 4 kbit/s.
    fun diagnosticRows(): List<Pair<String, String>> = listOf(
        "Moteur" to engineDetailLabel(),
        "Adresse" to (httpClient.lastRemoteAddress ?: "-"),
        "Débit estimé" to "${telemetry.bandwidthBps / 1000} kbit/s",
        "Images affichées" to telemetry.renderedFrames.get().toString(),
        "Images perdues" to telemetry.droppedFrames.get().toString(),
        "Tampons audio" to playedAudioBuffers.get().toString(),
        "Requêtes" to "${httpClient.callsStartedCount()} (${httpClient.liveCallCount()} en cours)",
    )

    // Copies the deque, so callers get a stable list, newest first.
    fun errorTraces(): List<String> = errors.toList()

    // Passes the current playing flag along with the generation to telemetry.
    fun peekLiveStatsSnapshot(generation: Long): VlcLiveStatsSnapshot? =
        telemetry.peekLiveStatsSnapshot(generation, isPlayingLikeVlc)

    // Stops playback but keeps the player for reuse by a later play.
    fun stop() {
        val r = Runnable {
            main.removeCallbacks(tick)
            player?.stop()
            isPlayingLikeVlc = false
        }
        // Runs at once on the main thread and is posted otherwise; the HTTP calls below are
        // cancelled on the calling thread, so cancellation can come before the posted stop.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) r.run() else main.post(r)
        httpClient.closeStreamNow()
    }

    /** Releases the player on the main thread; safe to call more than once. */
    fun release() {
        // Checks and then sets released without locking.
        if (released) return
        released = true
        // Network calls are cancelled before the player is released, even when the release itself
        // is posted for later.
        httpClient.closeStreamNow()
        val r = Runnable {
            main.removeCallbacks(tick)
            // Telemetry is detached before the player is released, and the tick is removed first
            // so it cannot read a player that is being released.
            telemetry.detachPlayer()
            player?.release()
            player = null
            layout = null
            isPlayingLikeVlc = false
        }
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) r.run() else main.post(r)
    }

    // Returns null off the main thread, so every caller treats null as "no data" and never touches
    // the player from another thread.
    internal fun <T> onMain(block: (androidx.media3.exoplayer.ExoPlayer) -> T): T? = peekPlayerOnMain()?.let(block)

    private companion object {
        // Size limit for the errors deque.
        const val MAX_ERROR_TRACES = 8
    }
}

/** Audio tracks of the current media, "groupe:piste" ids, as the track menu lists them. */
internal fun audioTracks(engine: ExoLiveEngine): List<VlcTrack> = tracksOf(engine, androidx.media3.common.C.TRACK_TYPE_AUDIO, emptyMap())

/**
 * The first entry, id "-1", is "Désactivés" and is selected when text tracks are disabled; off the
 * main thread that flag defaults to true and the track list is empty.
 */
internal fun subtitleTracks(engine: ExoLiveEngine, labelOverrides: Map<String, String>): List<VlcTrack> =
    listOf(VlcTrack("-1", "Désactivés", engine.onMain { p ->
        p.trackSelectionParameters.disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT)
    } ?: true)) + tracksOf(engine, androidx.media3.common.C.TRACK_TYPE_TEXT, labelOverrides)

/**
 * Ids are "group index:track index", where the group index counts all groups of every type, e.g.
 * with groups [video, audio, audio] the audio ids are "1:0" and "2:0"; unsupported tracks are
 * skipped and an empty list is returned off the main thread.
 */
private fun tracksOf(engine: ExoLiveEngine, type: Int, labelOverrides: Map<String, String>): List<VlcTrack> =
    engine.onMain { p ->
        p.currentTracks.groups.withIndex().filter { it.value.type == type }.flatMap { (g, group) ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { t ->
                val id = "$g:$t"
                val f = group.getTrackFormat(t)
                // An override for the id comes first, then the format label, the language and the
                // MIME subtype, taking the first one that is not blank; otherwise "Piste N",
                // counted from 1.
                val label = labelOverrides[id] ?: listOfNotNull(f.label, f.language, f.sampleMimeType?.substringAfter('/'))
                    .firstOrNull { it.isNotBlank() } ?: "Piste ${t + 1}"
                VlcTrack(id, label, group.isTrackSelected(t))
            }
        }
    }.orEmpty()

internal fun selectAudioTrack(engine: ExoLiveEngine, id: String) = selectTrack(engine, androidx.media3.common.C.TRACK_TYPE_AUDIO, id)

internal fun selectSubtitleTrack(engine: ExoLiveEngine, id: String) = selectTrack(engine, androidx.media3.common.C.TRACK_TYPE_TEXT, id)

/**
 * Parses "g:t" back into an override. Any id that does not resolve to a group of this type
 * disables the whole type, e.g. "-1" gives g = -1 and no group.
 */
private fun selectTrack(engine: ExoLiveEngine, type: Int, id: String) {
    engine.onMain { p ->
        val builder = p.trackSelectionParameters.buildUpon()
        val g = id.substringBefore(':').toIntOrNull()
        val t = id.substringAfter(':').toIntOrNull()
        val group = g?.let { p.currentTracks.groups.getOrNull(it) }
        if (group == null || t == null || group.type != type) {
            // "-1" (or an unknown id) turns the track type off.
            builder.setTrackTypeDisabled(type, true)
        } else {
            // Re-enables the type and forces track t of that group, replacing any earlier override
            // for the type.
            builder.setTrackTypeDisabled(type, false)
                .setOverrideForType(androidx.media3.common.TrackSelectionOverride(group.mediaTrackGroup, t))
        }
        // Assigning the new parameters is what applies the change; nothing happens off the main
        // thread.
        p.trackSelectionParameters = builder.build()
    }
}

/** The audio format being played, for the sound diagnostic. */
internal fun reportAudioTrack(engine: ExoLiveEngine): DiagnosticSound.Track {
    // Null off the main thread or with no audio, which gives "-" and 0 channels.
    val format = engine.onMain { it.audioFormat }
    val name = when (format?.sampleMimeType) {
        androidx.media3.common.MimeTypes.AUDIO_AC3 -> "AC3"
        androidx.media3.common.MimeTypes.AUDIO_E_AC3, androidx.media3.common.MimeTypes.AUDIO_E_AC3_JOC -> "EAC3"
        androidx.media3.common.MimeTypes.AUDIO_AC4 -> "AC4"
        androidx.media3.common.MimeTypes.AUDIO_DTS, androidx.media3.common.MimeTypes.AUDIO_DTS_HD -> "DTS"
        androidx.media3.common.MimeTypes.AUDIO_TRUEHD -> "TRUEHD"
        androidx.media3.common.MimeTypes.AUDIO_AAC -> "AAC"
        androidx.media3.common.MimeTypes.AUDIO_MPEG -> "MP3"
        androidx.media3.common.MimeTypes.AUDIO_MPEG_L2 -> "MP2"
        androidx.media3.common.MimeTypes.AUDIO_OPUS -> "OPUS"
        null -> "-"
        else -> format.sampleMimeType!!.substringAfter('/').uppercase()
    }
    // Passthrough is reported only when the preference is on and the codec is AC3, EAC3, AC4, DTS
    // or TRUEHD.
    val passthrough = AudioPassthroughPreference.isEnabled(engine.appContext) && name in setOf("AC3", "EAC3", "AC4", "DTS", "TRUEHD")
    return DiagnosticSound.Track(name, format?.channelCount ?: 0, if (passthrough) DiagnosticSound.Kind.PASSTHROUGH else DiagnosticSound.Kind.PCM)
}

/** Player information panel: picture, sound and buffer of the current media. */
internal fun buildInfo(engine: ExoLiveEngine, bufferedPercent: Int, audioLabel: String?): PlayerInfoSnapshot {
    // Each read returns null off the main thread, and then the matching labels show "-" or null.
    val video = engine.onMain { it.videoFormat }
    val audio = engine.onMain { it.audioFormat }
    val bufferedMs = engine.onMain { it.totalBufferedDuration } ?: -1L
    val dropped = engine.telemetry.droppedFrames.get()
    // Stability from total dropped frames: 0 gives 4 bars, 1–19 gives 3, 20–99 gives 2, and 100 or
    // more gives 1.
    val bars = when { dropped == 0L -> 4; dropped < 20 -> 3; dropped < 100 -> 2; else -> 1 }
    return PlayerInfoSnapshot(
        resolutionLabel = video?.let { "${it.width}x${it.height}" } ?: "-",
        fpsLabel = video?.frameRate?.takeIf { it > 0f }?.let { "%.2f i/s".format(it) } ?: "-",
        videoCodecLabel = video?.sampleMimeType?.substringAfter('/')?.uppercase() ?: "-",
        videoBitrateLabel = video?.bitrate?.takeIf { it > 0 }?.let { "${it / 1000} kbit/s" },
        audioTrackLabel = audioLabel,
        audioCodecLabel = audio?.sampleMimeType?.substringAfter('/')?.uppercase() ?: "-",
        audioFormatLabel = audio?.let { "${it.channelCount} canaux, ${it.sampleRate} Hz" },
        stabilityBars = bars,
        stabilityText = "$dropped images perdues, tampon $bufferedPercent %",
        bufferSecondsLabel = if (bufferedMs < 0) "-" else "%.1f s".format(bufferedMs / 1000f),
    )
}
