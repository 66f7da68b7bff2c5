/*
 * Resumes playback in three fixed steps: it waits a short delay, asks the root for focus if the
 * wake controls are shown, and then hands all of its stored values to
 * resumeManagedPlaybackAfterBackground. The class adds no playback logic of its own beyond that
 * delay and the focus request. Most constructor values are Compose MutableState or State holders
 * owned by the caller, so any writes the resume function makes to them are seen by that caller and
 * its UI. Because invoke suspends, it must run inside a coroutine, and cancelling that coroutine
 * stops the sequence at whichever step it has reached.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.atomic.AtomicLongArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The constructor is a flat snapshot of every argument resumeManagedPlaybackAfterBackground needs,
 * plus three values used only here: renderVideoSurface, shouldShowWakeControls and rootFocus. The
 * values are passed on in declaration order, except that resumeMs is declared third but passed
 * last. All arguments are positional, and many share a type (several MutableState<Long>,
 * MutableState<Boolean> and MutableState<Job?> holders). If the resume function's parameter order
 * changes, the call below must be reordered to match. Otherwise two same-typed holders could swap
 * without any compile error.
 */
private class ResumeManagedPlaybackFromForeground(
    private val renderVideoSurface: Boolean,
    private val shouldShowWakeControls: Boolean,
    private val resumeMs: Long,
    private val rootFocus: FocusRequester,
    private val isResumeDebugPlayback: Boolean,
    private val isTimeshiftContext: Boolean,
    private val onStartLiveTimeshift: ((Long) -> Unit)?,
    private val catchupRelaunchPolicy: ReplayRelaunchPolicy,
    private val isReplayUrlSeekContext: Boolean,
    private val stoppedForBackgroundDelegate: MutableState<Boolean>,
    private val finalUnavailableDelegate: MutableState<Boolean>,
    private val stablePlaybackSinceMsDelegate: MutableState<Long>,
    private val bufferedPercentDelegate: MutableState<Int>,
    private val currentProgramDelegate: State<EpgProgram?>,
    private val expectedDurationMs: Long?,
    private val timeshiftProgramDurationMs: Long,
    private val durationMsDelegate: MutableState<Long>,
    private val timeshiftLogicalBasePositionMsDelegate: MutableState<Long>,
    private val timeshiftLogicalBaseAtMsDelegate: MutableState<Long>,
    private val currentPositionMsDelegate: MutableState<Long>,
    private val seekInFlightUntilMsDelegate: MutableState<Long>,
    private val lastErrorLabelDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val catchupRelaunchDecidedPendingFrameDelegate: MutableState<Boolean>,
    private val timelineLoadingHoldPositionMsDelegate: MutableState<Long>,
    private val timelineLoadingPositionConfirmedDelegate: MutableState<Boolean>,
    private val timeshiftUrlCommitJobDelegate: MutableState<Job?>,
    private val onReturnToLive: () -> Unit,
    private val timeshiftLastUrlCommitAtMsDelegate: MutableState<Long>,
    private val timeshiftPendingLogicalPositionMsDelegate: MutableState<Long>,
    private val seekingViaUrlDelegate: MutableState<Boolean>,
    private val isPlayingDelegate: MutableState<Boolean>,
    private val replayPositionGuard: ReplayPositionGuard,
    private val replayLockedPositionMsDelegate: MutableState<Long>,
    private val replayPositionLockUntilMsDelegate: MutableState<Long>,
    private val replayLastAcceptedProgramMsDelegate: MutableState<Long>,
    private val controlsActivityTickDelegate: MutableState<Int>,
    private val onStartReplaySeek: ((Long) -> Unit)?,
    private val replayUrlSeekController: ReplayUrlSeekController,
    private val replaySameMinuteSeekJobDelegate: MutableState<Job?>,
    private val session: VlcPlaybackSession,
    private val replayUrlBasePositionMs: Long?,
    private val startPositionMs: Long,
    private val liveControl: LivePlayerControl,
    private val renderedFirstFrameDelegate: MutableState<Boolean>,
    private val catchupRecoveryLocalRelaunchTargetMsDelegate: MutableState<Long>,
    private val catchupRecoveryLocalRelaunchTickDelegate: MutableState<Int>,
    private val activeSourceIndexDelegate: MutableState<Int>,
    private val blockedPlaybackMessage: String,
    private val baseSources: List<PlaybackSource>,
    private val androidLive: ExoLiveEngine?,
    private val url: String,
    private val onRetryPlayback: (Long) -> Unit,
    private val timeshiftMediaPositionMs: Long?,
    private val replayProgramListUrl: String?,
    private val vodLaunchClock: AtomicLongArray,
    private val isVodOrEpisode: Boolean,
    private val contentType: String,
    private val vodRelativeSeekCommitJobDelegate: MutableState<Job?>,
    private val pendingKeepSeekJobDelegate: MutableState<Job?>,
    private val startupRetryJobDelegate: MutableState<Job?>,
    private val vodRecoveryJobDelegate: MutableState<Job?>,
    private val androidUnsupportedFallbackDoneDelegate: MutableState<Boolean>,
    private val vodRetryStablePositionMsDelegate: MutableState<Long>,
    private val receivedTimeChangedForCurrentSourceDelegate: MutableState<Boolean>,
    private val headersDelegate: State<Map<String, String>>,
    private val catchupCutResumeOffsetMsDelegate: MutableState<Long>,
    private val catchupCutBudgetedSerialDelegate: MutableState<Int>,
    private val catchupCutRetriesDelegate: MutableState<Int>,
    private val catchupRecoveryLocalOffsetMsDelegate: MutableState<Long>,
    private val catchupRelayDirectFallbackDoneDelegate: MutableState<Boolean>,
    private val onlineSubtitleDelayMsDelegate: MutableState<Long>,
    private val activeExternalSubtitleUrlDelegate: MutableState<String>,
    private val androidAppliedOnlineSubtitleDelayMsDelegate: MutableState<Long>,
    private val isTrailerPlayback: Boolean,
    private val context: Context,
    private val replayProgramKey: String?,
    private val title: String,
    private val vodSeekGuardTargetMsDelegate: MutableState<Long>,
    private val vodSeekGuardUntilMsDelegate: MutableState<Long>,
    private val pendingVodSetTimeUntilReadyMsDelegate: MutableState<Long>
) {
    // Runs delay, then focus, then resume, in that order. When a surface is rendered the wait is
    // 700 ms; otherwise it is 260 ms. delay is cancellable and throws CancellationException if the
    // enclosing coroutine is cancelled during the wait. In that case neither the focus request nor
    // the resume call happens, so a caller that cancels early leaves every shared state holder
    // untouched by this class.
    suspend operator fun invoke() {
        // Wait longer before resuming when a video surface is rendered.
        delay(if (renderVideoSurface) 700L else 260L)
        // Focus is requested only when wake controls are shown. Otherwise the call is skipped
        // entirely and focus stays wherever it was before backgrounding.
        if (shouldShowWakeControls) {
            // requestFocus can throw when the FocusRequester is not attached to any composable,
            // for example if the root is not in composition yet after the delay. runCatching
            // swallows any such failure so that the resume call below still runs. The failure is
            // not logged or reported.
            rootFocus.runCatching { requestFocus() }
        }
        // This call is not wrapped in runCatching, so any exception it throws propagates out of
        // invoke to the caller, unlike the focus request above. resumeMs, held as the third
        // constructor value, is passed here as the last argument. Every other argument follows the
        // constructor's declaration order, so a new parameter added to the resume function needs
        // both a constructor field and a matching position in this list.
        resumeManagedPlaybackAfterBackground(
            isResumeDebugPlayback,
            isTimeshiftContext,
            onStartLiveTimeshift,
            catchupRelaunchPolicy,
            isReplayUrlSeekContext,
            stoppedForBackgroundDelegate,
            finalUnavailableDelegate,
            stablePlaybackSinceMsDelegate,
            bufferedPercentDelegate,
            currentProgramDelegate,
            expectedDurationMs,
            timeshiftProgramDurationMs,
            durationMsDelegate,
            timeshiftLogicalBasePositionMsDelegate,
            timeshiftLogicalBaseAtMsDelegate,
            currentPositionMsDelegate,
            seekInFlightUntilMsDelegate,
            lastErrorLabelDelegate,
            scope,
            catchupRelaunchDecidedPendingFrameDelegate,
            timelineLoadingHoldPositionMsDelegate,
            timelineLoadingPositionConfirmedDelegate,
            timeshiftUrlCommitJobDelegate,
            onReturnToLive,
            timeshiftLastUrlCommitAtMsDelegate,
            timeshiftPendingLogicalPositionMsDelegate,
            seekingViaUrlDelegate,
            isPlayingDelegate,
            replayPositionGuard,
            replayLockedPositionMsDelegate,
            replayPositionLockUntilMsDelegate,
            replayLastAcceptedProgramMsDelegate,
            controlsActivityTickDelegate,
            onStartReplaySeek,
            replayUrlSeekController,
            replaySameMinuteSeekJobDelegate,
            session,
            replayUrlBasePositionMs,
            startPositionMs,
            liveControl,
            renderedFirstFrameDelegate,
            catchupRecoveryLocalRelaunchTargetMsDelegate,
            catchupRecoveryLocalRelaunchTickDelegate,
            activeSourceIndexDelegate,
            blockedPlaybackMessage,
            baseSources,
            androidLive,
            url,
            onRetryPlayback,
            timeshiftMediaPositionMs,
            replayProgramListUrl,
            vodLaunchClock,
            isVodOrEpisode,
            contentType,
            vodRelativeSeekCommitJobDelegate,
            pendingKeepSeekJobDelegate,
            startupRetryJobDelegate,
            vodRecoveryJobDelegate,
            androidUnsupportedFallbackDoneDelegate,
            vodRetryStablePositionMsDelegate,
            receivedTimeChangedForCurrentSourceDelegate,
            headersDelegate,
            catchupCutResumeOffsetMsDelegate,
            catchupCutBudgetedSerialDelegate,
            catchupCutRetriesDelegate,
            catchupRecoveryLocalOffsetMsDelegate,
            catchupRelayDirectFallbackDoneDelegate,
            onlineSubtitleDelayMsDelegate,
            activeExternalSubtitleUrlDelegate,
            androidAppliedOnlineSubtitleDelayMsDelegate,
            isTrailerPlayback,
            context,
            replayProgramKey,
            title,
            vodSeekGuardTargetMsDelegate,
            vodSeekGuardUntilMsDelegate,
            pendingVodSetTimeUntilReadyMsDelegate,
            resumeMs
        )
    }
}
