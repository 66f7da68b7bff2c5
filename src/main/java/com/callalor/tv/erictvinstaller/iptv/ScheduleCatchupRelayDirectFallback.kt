/*
 * Waits briefly and then restarts one playback source through playSource, unless playback has
 * already progressed or been given up in the meantime. The function owns no state of its own.
 * Every MutableState, State and job handle it receives belongs to the caller and is forwarded
 * unchanged to playSource, so any change made there lands in the caller's shared player state.
 * Only three of those values are touched here: renderedFirstFrame and finalUnavailable decide
 * whether the restart happens, and startupRetryJob is cleared before it. Because it suspends, it
 * must run inside a coroutine, and cancelling that coroutine during the wait prevents the restart.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.atomic.AtomicLongArray

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// After a short delay, replays the given source from the start unless playback has already
// rendered a frame or been marked as unavailable.
internal suspend fun scheduleCatchupRelayDirectFallback(
    sourceIndex: Int,
    renderedFirstFrame: MutableState<Boolean>,
    finalUnavailable: MutableState<Boolean>,
    startupRetryJob: MutableState<Job?>,
    blockedPlaybackMessage: String,
    baseSources: List<PlaybackSource>,
    isTimeshiftContext: Boolean,
    isReplayUrlSeekContext: Boolean,
    androidLive: ExoLiveEngine?,
    url: String,
    onRetryPlayback: (Long) -> Unit,
    expectedDurationMs: Long?,
    timeshiftMediaPositionMs: Long?,
    startPositionMs: Long,
    replayUrlBasePositionMs: Long?,
    replayProgramListUrl: String?,
    vodLaunchClock: AtomicLongArray,
    scope: CoroutineScope,
    isVodOrEpisode: Boolean,
    contentType: String?,
    isResumeDebugPlayback: Boolean,
    vodRelativeSeekCommitJob: MutableState<Job?>,
    activeSourceIndex: MutableState<Int>,
    pendingKeepSeekJob: MutableState<Job?>,
    vodRecoveryJob: MutableState<Job?>,
    stablePlaybackSinceMs: MutableState<Long>,
    bufferedPercent: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    lastErrorLabel: MutableState<String?>,
    session: VlcPlaybackSession,
    stoppedForBackground: MutableState<Boolean>,
    androidUnsupportedFallbackDone: MutableState<Boolean>,
    currentPositionMs: MutableState<Long>,
    liveControl: LivePlayerControl?,
    vodRetryStablePositionMs: MutableState<Long>,
    receivedTimeChangedForCurrentSource: MutableState<Boolean>,
    durationMs: MutableState<Long>,
    headers: State<Map<String, String>>,
    catchupCutResumeOffsetMs: MutableState<Long>,
    catchupCutBudgetedSerial: MutableState<Int>,
    catchupCutRetries: MutableState<Int>,
    catchupRecoveryLocalOffsetMs: MutableState<Long>,
    catchupRelayDirectFallbackDone: MutableState<Boolean>,
    onlineSubtitleDelayMs: MutableState<Long>,
    activeExternalSubtitleUrl: MutableState<String?>,
    androidAppliedOnlineSubtitleDelayMs: MutableState<Long>,
    isTrailerPlayback: Boolean,
    context: Context,
    replayProgramKey: String?,
    title: String,
    vodSeekGuardTargetMs: MutableState<Long>,
    vodSeekGuardUntilMs: MutableState<Long>,
    seekInFlightUntilMs: MutableState<Long>,
    timeshiftProgramDurationMs: Long,
    currentProgram: State<EpgProgram?>,
    timeshiftLogicalBasePositionMs: MutableState<Long>,
    timeshiftLogicalBaseAtMs: MutableState<Long>,
    pendingVodSetTimeUntilReadyMs: MutableState<Long>,
) {
    // The 120 ms pause is a cancellation point. If the surrounding coroutine is cancelled while
    // waiting, delay throws CancellationException and nothing below runs. The checks that follow
    // read the shared states only after the pause, so updates made by other code during the wait
    // are taken into account.
    delay(120)
    // Both flags are read after the wait rather than before it. Example: if the first frame
    // renders 50 ms after this call, renderedFirstFrame is true by the time of the check. The
    // function then returns without clearing startupRetryJob or calling playSource, and the same
    // happens if playback was marked unavailable during the 120 ms.
    if (renderedFirstFrame.value || finalUnavailable.value) return
    // The startup retry slot is emptied only when the restart will go ahead, so playSource
    // receives this MutableState holding null rather than a previously stored handle. Any job held
    // there is not cancelled here, only dropped from the slot.
    startupRetryJob.value = null
    // Every argument except sourceIndex and resumePosition is the caller's value passed straight
    // through. resumePosition is fixed at 0, so playSource is asked to start this source at
    // position 0, while startPositionMs, timeshiftMediaPositionMs and replayUrlBasePositionMs are
    // still handed on for it to weigh. catchupRelayDirectFallbackDone is forwarded but never set
    // in this function, so any guard against running this fallback twice is not kept here.
    playSource(
        renderedFirstFrame = renderedFirstFrame,
        finalUnavailable = finalUnavailable,
        startupRetryJob = startupRetryJob,
        blockedPlaybackMessage = blockedPlaybackMessage,
        baseSources = baseSources,
        isTimeshiftContext = isTimeshiftContext,
        isReplayUrlSeekContext = isReplayUrlSeekContext,
        androidLive = androidLive,
        url = url,
        onRetryPlayback = onRetryPlayback,
        expectedDurationMs = expectedDurationMs,
        timeshiftMediaPositionMs = timeshiftMediaPositionMs,
        startPositionMs = startPositionMs,
        replayUrlBasePositionMs = replayUrlBasePositionMs,
        replayProgramListUrl = replayProgramListUrl,
        vodLaunchClock = vodLaunchClock,
        scope = scope,
        isVodOrEpisode = isVodOrEpisode,
        contentType = contentType,
        isResumeDebugPlayback = isResumeDebugPlayback,
        vodRelativeSeekCommitJob = vodRelativeSeekCommitJob,
        activeSourceIndex = activeSourceIndex,
        pendingKeepSeekJob = pendingKeepSeekJob,
        vodRecoveryJob = vodRecoveryJob,
        stablePlaybackSinceMs = stablePlaybackSinceMs,
        bufferedPercent = bufferedPercent,
        isPlaying = isPlaying,
        lastErrorLabel = lastErrorLabel,
        session = session,
        stoppedForBackground = stoppedForBackground,
        androidUnsupportedFallbackDone = androidUnsupportedFallbackDone,
        currentPositionMs = currentPositionMs,
        liveControl = liveControl,
        vodRetryStablePositionMs = vodRetryStablePositionMs,
        receivedTimeChangedForCurrentSource = receivedTimeChangedForCurrentSource,
        durationMs = durationMs,
        headers = headers,
        catchupCutResumeOffsetMs = catchupCutResumeOffsetMs,
        catchupCutBudgetedSerial = catchupCutBudgetedSerial,
        catchupRecoveryLocalOffsetMs = catchupRecoveryLocalOffsetMs,
        catchupCutRetries = catchupCutRetries,
        catchupRelayDirectFallbackDone = catchupRelayDirectFallbackDone,
        onlineSubtitleDelayMs = onlineSubtitleDelayMs,
        activeExternalSubtitleUrl = activeExternalSubtitleUrl,
        androidAppliedOnlineSubtitleDelayMs = androidAppliedOnlineSubtitleDelayMs,
        isTrailerPlayback = isTrailerPlayback,
        context = context,
        replayProgramKey = replayProgramKey,
        title = title,
        currentProgram = currentProgram,
        vodSeekGuardTargetMs = vodSeekGuardTargetMs,
        vodSeekGuardUntilMs = vodSeekGuardUntilMs,
        seekInFlightUntilMs = seekInFlightUntilMs,
        timeshiftProgramDurationMs = timeshiftProgramDurationMs,
        timeshiftLogicalBasePositionMs = timeshiftLogicalBasePositionMs,
        timeshiftLogicalBaseAtMs = timeshiftLogicalBaseAtMs,
        pendingVodSetTimeUntilReadyMs = pendingVodSetTimeUntilReadyMs,
            sourceIndex = sourceIndex,
            resumePosition = 0L,
    )
}
