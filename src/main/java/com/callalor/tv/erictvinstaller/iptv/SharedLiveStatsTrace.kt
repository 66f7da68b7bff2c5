/*
 * Writes opt-in live-player traces to logcat: named playback events as they arrive, and a stats
 * line roughly every 10 s. initOnce reads the global setting once, and until it has run, enabled
 * stays false, so both onEvent and onTick return at once. onTick keeps the last session id, media
 * generation and demux byte count in volatile fields, so each stats line can report the bytes read
 * since the previous one.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

/**
 * Trace logcat des événements et statistiques du lecteur live.
 *
 * Désactivée par défaut. L'activation passe par `adb shell settings put global erictv_livestats 1`.
 */
object SharedLiveStatsTrace {

    const val COMPILED_IN: Boolean = true

    private const val PERIOD_MS: Long = 10_000L
    /**
     * With this tolerance a line is written once 9 500 ms have passed, so a tick that arrives
     * slightly early does not skip a whole period.
     */
    private const val PERIOD_TOLERANCE_MS: Long = 500L
    private const val SETTING_KEY = "erictv_livestats"
    const val TAG = "EricTV.LiveStats"

    @Volatile var enabled: Boolean = false
        private set
    @Volatile private var initialized: Boolean = false
    /**
     * -1 marks a missing baseline, so the next delta is reported as -1.
     */
    @Volatile private var lastDemuxReadBytes: Long = -1L
    @Volatile private var lastLineAtMs: Long = 0L

    @Volatile private var lastMediaGeneration: Long = -1L
    @Volatile private var lastSessionId: Int = 0

    fun initOnce(context: Context) {
        if (initialized) return
        initialized = true
        // Any exception while reading the setting leaves tracing off. Because initialized is
        // already true, this process does not pick up a later change to the setting.
        enabled = runCatching {
            Settings.Global.getInt(context.contentResolver, SETTING_KEY, 0) == 1
        }.getOrDefault(false)
    }

    fun onEvent(
        eventType: Int,
        buffering: Float,
        voutCount: Int,
        streamId: Int?,
        sessionId: Int,
        stale: Boolean,
        renderedFirstFrame: Boolean,
        bufferedPercent: Int,
    ) {
        if (!enabled) return
        val name = when (eventType) {
            // Playing
            260 -> "Playing"
            // Vout
            274 -> "Vout"
            // Buffering : seul un 0 % déclenche une ligne, les montées de buffer restent muettes.
            259 -> if (buffering <= 0f) "Buffering0" else return
            // Stopped
            262 -> "Stopped"
            // EndReached
            265 -> "EndReached"
            // EncounteredError
            266 -> "EncounteredError"
            else -> return
        }
        val voutSuffix = if (eventType == 274) " vout=$voutCount" else ""
        Log.i(
            TAG,
            "EVT t=${SystemClock.elapsedRealtime()} type=$name$voutSuffix" +
                " chaine=${streamId ?: -1} session=$sessionId stale=$stale" +
                " rendered=$renderedFirstFrame buffer=$bufferedPercent%",
        )
    }

    fun onTick(
        nowMs: Long,
        session: VlcPlaybackSession,
        streamId: Int?,
        bufferedPercent: Int,
        contextArmed: Boolean,
        nativeProbeAllowed: Boolean,
    ) {
        if (!enabled) return
        // The timestamp is updated before probing, so n/a lines are rate-limited the same way as
        // full ones.
        if (nowMs - lastLineAtMs < PERIOD_MS - PERIOD_TOLERANCE_MS) return
        lastLineAtMs = nowMs
        val snapshot = if (nativeProbeAllowed && !session.isReleasedOrTearingDown) {
            // A probe that throws is treated like a missing snapshot.
            runCatching { session.peekLiveStatsSnapshot() }.getOrNull()
        } else null
        if (snapshot == null) {
            // n/a distinct de 0 : un n/a rompt la chaîne de demuxReadBytes.
            lastDemuxReadBytes = -1L
            // Without a snapshot, the session is identified by its identity hash rather than by a
            // session id.
            Log.i(
                TAG,
                "STATS t=$nowMs chaine=${streamId ?: -1} session=${System.identityHashCode(session)}" +
                    " stats=n/a probeAllowed=$nativeProbeAllowed buffer=$bufferedPercent% armed=$contextArmed",
            )
            return
        }
        // Un delta n'a de sens que d'une même session ET d'une même génération de média.
        val demuxDeltaValid = snapshot.sessionId == lastSessionId &&
            snapshot.mediaGeneration == lastMediaGeneration && lastDemuxReadBytes >= 0L &&
            snapshot.demuxReadBytes >= lastDemuxReadBytes
        // A counter that went backwards fails the check above, so the delta becomes -1 instead of
        // a negative value.
        val deltaBytes = if (demuxDeltaValid) snapshot.demuxReadBytes - lastDemuxReadBytes else -1L
        // The baseline is replaced even when the delta was invalid, so the tick after a session or
        // generation change can report a delta again.
        lastSessionId = snapshot.sessionId
        lastMediaGeneration = snapshot.mediaGeneration
        lastDemuxReadBytes = snapshot.demuxReadBytes
        // Débit démux en kbps, ramené à la période de 10 s.
        val realKbps = if (deltaBytes >= 0L) (8L * deltaBytes / PERIOD_MS) else -1L
        Log.i(
            TAG,
            "STATS t=$nowMs chaine=${streamId ?: -1} session=${snapshot.sessionId}" +
                " gen=${snapshot.mediaGeneration} isPlaying=${snapshot.isPlaying}" +
                " time=${snapshot.timeMs} displayed=${snapshot.displayedPictures}" +
                " lost=${snapshot.lostPictures} decoded=${snapshot.decodedVideo}" +
                " demuxCorrupted=${snapshot.demuxCorrupted} demuxDiscontinuity=${snapshot.demuxDiscontinuity}" +
                " demuxReadDelta=$deltaBytes demuxKbps=$realKbps inputBitrate=${snapshot.inputBitrate}" +
                " audio=${snapshot.playedAudioBuffers} lostAbuf=${snapshot.lostAudioBuffers}" +
                " buffer=$bufferedPercent% armed=$contextArmed",
        )
    }
}
