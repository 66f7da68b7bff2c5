/*
 * Moves live playback between channels, either by a list offset or by a 1-based channel number.
 * zapByOffset gathers quick presses into a preview index held in the shared playback state. Each
 * press restarts one coroutine that commits the switch after a delay taken from the portal token
 * bucket and from how long the series has run. cancelPendingZap clears that shared state. The
 * commit goes ahead only if the preview is still pending and LiveZapDelayPolicy still accepts it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AppRootLiveZapActions(
    private val playbackState: AppRootPlaybackUiState,
    private val scope: CoroutineScope,
    private val playingState: MutableState<PlayingItem?>,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val streamsState: MutableState<List<XtreamStream>>,
    private val zapFullscreenToChannelWithAdultGuard: (XtreamStream, String?, Boolean) -> Unit
) {
    /**
     * Channel that was live when the current zap series began; the commit checks it to decide
     * whether the series is still valid.
     */
    private var zapOriginChannelId: Int? = null
    /**
     * Elapsed-realtime start of the series; the commit delay is computed from how long the series
     * has lasted.
     */
    private var zapSeriesStartedAtMs: Long = 0L
    /**
     * Target is kept as a stream id, not an index, and looked up again at commit time against the
     * current stream list.
     */
    private var zapTargetStreamId: Int? = null

    private fun getPlaying() = playingState.value
    private fun getLivePreview() = livePreviewState.value
    private fun getStreams() = streamsState.value

    fun cancelPendingZap() {
        playbackState.zapCommitJobHeld?.cancel()
        playbackState.zapCommitJobHeld = null
        playbackState.zapPreviewIdx = null
        playbackState.zapPendingOffset = 0
    }

    fun zapByOffset(offset: Int, isAutoRepeat: Boolean) {
        // While timeshift is shown fullscreen, zapping is disabled and any pending series is
        // dropped.
        if (getPlaying()?.contentType == "TIMESHIFT" && !playbackState.timeshiftMinimized) {
            cancelPendingZap()
            return
        }

        val streams = getStreams()
        if (streams.isEmpty()) return

        val currentId = getLivePreview()?.streamId ?: playbackState.lastLiveStreamId
        // The pending preview index wins, so repeated presses add up; otherwise the current
        // channel's position is used, or 0 if it is absent. Example: 10 streams, current at index
        // 8, offset +3 gives 11, which is coerced to 9.
        val idx = playbackState.zapPreviewIdx ?: streams.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        val newIdx = (idx + offset).coerceIn(0, streams.size - 1)
        // A press at a list edge with no series pending starts nothing.
        if (newIdx == idx && playbackState.zapPreviewIdx == null) return

        if (playbackState.zapPreviewIdx == null) {
            zapOriginChannelId = currentId
            zapSeriesStartedAtMs = SystemClock.elapsedRealtime()
        }
        zapTargetStreamId = streams[newIdx].id
        playbackState.zapPreviewIdx = newIdx
        playbackState.zapPendingOffset += offset
        // Only the latest press keeps a live commit timer.
        playbackState.zapCommitJobHeld?.cancel()

        // Commit the previewed channel once the delay has passed without a newer zap
        playbackState.zapCommitJobHeld = scope.launch {
            val delayMs = LiveZapDelayPolicy.commitDelayMs(
                PortalTokenBucket.availableTokens(),
                PortalTokenBucket.refillIntervalMs,
                SystemClock.elapsedRealtime() - zapSeriesStartedAtMs
            )
            delay(delayMs)
            // A preview that was cleared while the coroutine waited means there is nothing left to
            // commit.
            if (playbackState.zapPreviewIdx == null) return@launch

            val previewCurrentId = getLivePreview()?.streamId ?: playbackState.lastLiveStreamId
            playbackState.zapPreviewIdx = null
            playbackState.zapPendingOffset = 0
            val playingItem = getPlaying()
            val fullscreenDirect = playingItem != null &&
                (playingItem.contentType == null || playingItem.contentType == "LIVE")
            val targetId = zapTargetStreamId
            val targetStream = targetId?.let { id ->
                getStreams().find { it.id == id }
            }
            if (targetStream != null &&
                LiveZapDelayPolicy.pendingZapStillValid(fullscreenDirect, zapOriginChannelId, previewCurrentId)
            ) {
                // No switch happens when the target is already the channel being previewed.
                if (previewCurrentId == null || targetStream.id != previewCurrentId) {
                    playbackState.lastZapCommitAtMs = System.currentTimeMillis()
                    zapFullscreenToChannelWithAdultGuard(targetStream, null, false)
                }
                return@launch
            }
            Log.i(
                "TvBox.Vlc",
                "ZAP_PENDING_DROPPED plein_ecran_direct=$fullscreenDirect " +
                    "origine=$zapOriginChannelId en_cours=$previewCurrentId cible=$targetId"
            )
        }
    }

    fun zapToChannelNumber(channelNumber: Int) {
        // Unlike zapByOffset, this returns without cancelling a pending zap.
        if (getPlaying()?.contentType == "TIMESHIFT" && !playbackState.timeshiftMinimized) {
            return
        }
        cancelPendingZap()
        val streams = getStreams()
        if (streams.isEmpty()) return
        // Channel numbers start at 1, so 0 or any number above the list size is ignored.
        val targetIndex = channelNumber - 1
        if (targetIndex in streams.indices) {
            zapFullscreenToChannelWithAdultGuard(streams[targetIndex], null, false)
        }
    }

    /**
     * Returns true when the previous call came within 220 ms, and records the time on every call.
     * Example: calls at 1000 and 1150 ms return true; a third call at 1500 ms returns false.
     */
    fun consumeLiveFullscreenZapRepeatSignal(): Boolean {
        val nowMs = System.currentTimeMillis()
        val isRepeatInput = nowMs - playbackState.liveFullscreenZapLastArrowAtMs <= 220L
        playbackState.liveFullscreenZapLastArrowAtMs = nowMs
        return isRepeatInput
    }
}
