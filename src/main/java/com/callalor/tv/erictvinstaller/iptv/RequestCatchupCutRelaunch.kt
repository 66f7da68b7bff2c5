/*
 * Relaunches catchup playback after a cut, following a short pause. It waits briefly and stops if
 * playback has been marked finally unavailable. Otherwise it clears the pending startup retry job,
 * logs the relaunch and passes all player state to playSource with the given source index. The
 * function holds no state of its own: everything shared arrives as Compose state holders and
 * player objects that playSource reads and writes. Being suspend, it must run in a coroutine, and
 * cancelling that coroutine during the pause prevents the relaunch.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicLongArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * cutPosMs, targetMs and source appear only in log lines here. nowEl is an elapsedRealtime reading
 * used to report how late the relaunch fired.
 */
internal suspend fun requestCatchupCutRelaunch(
    cutPosMs: Long,
    source: String,
    targetMs: Long,
    nowEl: Long,
    sourceIndex: Int,
    finalUnavailable: MutableState<Boolean>,
    startupRetryJob: MutableState<Job?>,
    blockedPlaybackMessage: String?,
    baseSources: List<PlaybackSource>?,
    isTimeshiftContext: Boolean,
    isReplayUrlSeekContext: Boolean,
    androidLive: ExoLiveEngine,
    url: String?,
    onRetryPlayback: ((Long) -> Unit)?,
    expectedDurationMs: Long?,
    timeshiftMediaPositionMs: Long?,
    startPositionMs: Long,
    replayUrlBasePositionMs: Long?,
    replayProgramListUrl: String?,
    vodLaunchClock: AtomicLongArray,
    scope: CoroutineScope,
    isVodOrEpisode: Boolean,
    contentType: String,
    isResumeDebugPlayback: Boolean,
    vodRelativeSeekCommitJob: MutableState<Job?>,
    activeSourceIndex: MutableState<Int>,
    pendingKeepSeekJob: MutableState<Job?>,
    vodRecoveryJob: MutableState<Job?>,
    renderedFirstFrame: MutableState<Boolean>,
    stablePlaybackSinceMs: MutableState<Long>,
    bufferedPercent: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    lastErrorLabel: MutableState<String?>,
    session: VlcPlaybackSession,
    stoppedForBackground: MutableState<Boolean>,
    androidUnsupportedFallbackDone: MutableState<Boolean>,
    currentPositionMs: MutableState<Long>,
    liveControl: LivePlayerControl,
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
    // The pause suspends, so if the calling job is cancelled here, delay throws
    // CancellationException and nothing below runs.
    delay(120L)
    // The check runs after the pause, so an unavailable state set while waiting still blocks the
    // relaunch, and startupRetryJob is left untouched.
    if (finalUnavailable.value) {
        Log.w(
            "DemoPlayer.Vlc",
            "CATCHUP_CUT_RELAUNCH_BLOCKED reason=final_unavailable pos=$cutPosMs source=$source",
        )
        return
    }
    // This only drops the reference to the job; nothing here cancels it. playSource then receives
    // this same holder.
    startupRetryJob.value = null
    // delayMs is measured from nowEl and includes the 120 ms pause. Example: nowEl 10_000 and a
    // current elapsedRealtime of 10_125 give delayMs=125.
    Log.i(
        "DemoPlayer.Vlc",
        "CATCHUP_CUT_RELAUNCH_FIRE pos=$cutPosMs target=$targetMs delayMs=${SystemClock.elapsedRealtime() - nowEl} source=$source",
    )
    // Arguments are positional and must match playSource's parameter order exactly. Many
    // neighbours share types such as MutableState<Long>, so a swap would still compile.
    // sourceIndex and 0L come last.
    playSource(blockedPlaybackMessage, baseSources, isTimeshiftContext, isReplayUrlSeekContext, androidLive, url, onRetryPlayback, expectedDurationMs, timeshiftMediaPositionMs, startPositionMs, replayUrlBasePositionMs, replayProgramListUrl, vodLaunchClock, scope, isVodOrEpisode, contentType, isResumeDebugPlayback, vodRelativeSeekCommitJob, activeSourceIndex, pendingKeepSeekJob, startupRetryJob, vodRecoveryJob, renderedFirstFrame, stablePlaybackSinceMs, bufferedPercent, isPlaying, finalUnavailable, lastErrorLabel, session, stoppedForBackground, androidUnsupportedFallbackDone, currentPositionMs, liveControl, vodRetryStablePositionMs, receivedTimeChangedForCurrentSource, durationMs, headers, catchupCutResumeOffsetMs, catchupCutBudgetedSerial, catchupCutRetries, catchupRecoveryLocalOffsetMs, catchupRelayDirectFallbackDone, onlineSubtitleDelayMs, activeExternalSubtitleUrl, androidAppliedOnlineSubtitleDelayMs, isTrailerPlayback, context, replayProgramKey, title, vodSeekGuardTargetMs, vodSeekGuardUntilMs, seekInFlightUntilMs, timeshiftProgramDurationMs, currentProgram, timeshiftLogicalBasePositionMs, timeshiftLogicalBaseAtMs, pendingVodSetTimeUntilReadyMs, sourceIndex, 0L)
}
