/*
 * Connects Android activity lifecycle events to the player's background and foreground routines. A
 * file-private callback object holds one player screen's state holders, job holders, lambdas and
 * fixed settings, and on each relevant event passes them all to a shared top-level routine. Start
 * calls showWakeControlsAfterBackground, resume calls resumeManagedPlaybackFromForeground, and
 * both pause and stop call pauseManagedPlaybackForBackground. The object keeps no state of its
 * own; each MutableState and Job holder it stores is the caller's own object, so whatever the
 * routines write is seen by the caller. Android delivers pause before stop when leaving and start
 * before resume when returning, which fixes the order in which the routines see shared flags such
 * as stoppedForBackground.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.atomic.AtomicLongArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Forwards lifecycle events of the hosting activity to the player's background pause / foreground resume handling.
private class ActivityPlaybackCallbacks(
    private val targetActivity: Activity,
    private val isResumeDebugPlayback: Boolean,
    private val disposableEffectScope: DisposableEffectScope,
    private val isTrailerPlayback: Boolean,
    private val renderVideoSurface: Boolean,
    private val stoppedForBackground: MutableState<Boolean>,
    private val liveControl: LivePlayerControl,
    private val isPlaying: MutableState<Boolean>,
    private val backgroundResumeJob: MutableState<Job?>,
    private val isTimeshiftContext: Boolean,
    private val isReplayUrlSeekContext: Boolean,
    private val isVodOrEpisode: Boolean,
    private val startPositionMs: Long,
    private val expectedDurationMs: Long?,
    private val timeshiftProgramDurationMs: Long,
    private val currentProgram: State<EpgProgram?>,
    private val durationMs: MutableState<Long>,
    private val userPausedPlayback: MutableState<Boolean>,
    private val finalUnavailable: MutableState<Boolean>,
    private val timeshiftLogicalBaseAtMs: MutableState<Long>,
    private val timeshiftLogicalBasePositionMs: MutableState<Long>,
    private val replayPositionGuard: ReplayPositionGuard,
    private val replayLockedPositionMs: MutableState<Long>,
    private val replayPositionLockUntilMs: MutableState<Long>,
    private val replayUrlBasePositionMs: Long?,
    private val currentPositionMs: MutableState<Long>,
    private val receivedTimeChangedForCurrentSource: MutableState<Boolean>,
    private val vodRetryStablePositionMs: MutableState<Long>,
    private val resumePositionAfterBackgroundMs: MutableState<Long?>,
    private val shouldResumeAfterBackground: MutableState<Boolean>,
    private val backgroundSurfaceResumeInProgress: MutableState<Boolean>,
    private val startupRetryJob: MutableState<Job?>,
    private val vodRecoveryJob: MutableState<Job?>,
    private val timeshiftRecoveryJob: MutableState<Job?>,
    private val pendingKeepSeekJob: MutableState<Job?>,
    private val onlineSubtitleDelayRelaunchJob: MutableState<Job?>,
    private val session: VlcPlaybackSession,
    private val videoLayout: MutableState<View?>,
    private val videoLayoutSize: MutableState<IntSize>,
    private val videoLayoutGeneration: MutableState<Int>,
    private val bufferedPercent: MutableState<Int>,
    private val stablePlaybackSinceMs: MutableState<Long?>,
    private val lastErrorLabel: MutableState<String>,
    private val suppressPlayerControls: Boolean,
    private val isInMiniMode: Boolean,
    private val managesPlayback: Boolean,
    private val toggleActionIndex: Int,
    private val actions: List<VlcAction>,
    private val showMiniEpg: MutableState<Boolean>,
    private val showProgramEpg: MutableState<Boolean>,
    private val showGridEpg: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val selectedSection: MutableState<Int>,
    private val selectedIndex: MutableState<Int>,
    private val controlsActivityTick: MutableState<Int>,
    private val contentType: String,
    private val onRetryPlayback: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val rootFocus: FocusRequester,
    private val onStartLiveTimeshift: (Long) -> Unit,
    private val catchupRelaunchPolicy: ReplayRelaunchPolicy,
    private val seekInFlightUntilMs: MutableState<Long>,
    private val catchupRelaunchDecidedPendingFrame: MutableState<Boolean>,
    private val timelineLoadingHoldPositionMs: MutableState<Long>,
    private val timelineLoadingPositionConfirmed: MutableState<Boolean>,
    private val timeshiftUrlCommitJob: MutableState<Job?>,
    private val onReturnToLive: () -> Unit,
    private val timeshiftLastUrlCommitAtMs: MutableState<Long>,
    private val timeshiftPendingLogicalPositionMs: MutableState<Long>,
    private val seekingViaUrl: MutableState<Boolean>,
    private val replayLastAcceptedProgramMs: MutableState<Long>,
    private val onStartReplaySeek: (Long) -> Unit,
    private val replayUrlSeekController: ReplayUrlSeekController,
    private val replaySameMinuteSeekJob: MutableState<Job?>,
    private val renderedFirstFrame: MutableState<Boolean>,
    private val catchupRecoveryLocalRelaunchTargetMs: MutableState<Long?>,
    private val catchupRecoveryLocalRelaunchTick: MutableState<Int>,
    private val activeSourceIndex: MutableState<Int>,
    private val blockedPlaybackMessage: String,
    private val baseSources: List<PlaybackSource>,
    private val androidLive: ExoLiveEngine,
    private val url: String,
    private val timeshiftMediaPositionMs: Long?,
    private val replayProgramListUrl: String?,
    private val vodLaunchClock: AtomicLongArray,
    private val vodRelativeSeekCommitJob: MutableState<Job?>,
    private val androidUnsupportedFallbackDone: MutableState<Boolean>,
    private val headers: State<Map<String, String>>,
    private val catchupCutResumeOffsetMs: MutableState<Long>,
    private val catchupCutBudgetedSerial: MutableState<Int>,
    private val catchupCutRetries: MutableState<Int>,
    private val catchupRecoveryLocalOffsetMs: MutableState<Long>,
    private val catchupRelayDirectFallbackDone: MutableState<Boolean>,
    private val onlineSubtitleDelayMs: MutableState<Long>,
    private val activeExternalSubtitleUrl: MutableState<String?>,
    private val androidAppliedOnlineSubtitleDelayMs: MutableState<Long>,
    private val context: Context,
    private val replayProgramKey: String?,
    private val title: String,
    private val vodSeekGuardTargetMs: MutableState<Long>,
    private val vodSeekGuardUntilMs: MutableState<Long>,
    private val pendingVodSetTimeUntilReadyMs: MutableState<Long>
) : Application.ActivityLifecycleCallbacks {
    // Creation needs no handling here, and the empty expression body only satisfies the interface;
    // nothing happens for the target activity until its start event arrives.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    // Runs on every start of the target activity, including the first one and each return from the
    // background. It always comes before onActivityResumed, so any control or overlay state it
    // changes is already in place when the resume routine runs.
    override fun onActivityStarted(activity: Activity) {
        // Application lifecycle callbacks fire for every activity in the process, so events for
        // any other activity are dropped here before any shared state is touched. The check uses
        // reference identity (!==), so only this exact instance counts; a recreated activity of
        // the same class is ignored.
        if (activity !== targetActivity) return
        // Only the overlay, selection and control-related inputs are passed here, not the session,
        // position or seek state. stoppedForBackground is among them, so what the routine shows
        // can depend on whether a background pause happened. The reason string is a fixed label
        // that tells the routine which lifecycle event called it.
        showWakeControlsAfterBackground(
            stoppedForBackground = stoppedForBackground,
            suppressPlayerControls = suppressPlayerControls,
            isInMiniMode = isInMiniMode,
            managesPlayback = managesPlayback,
            isVodOrEpisode = isVodOrEpisode,
            isReplayUrlSeekContext = isReplayUrlSeekContext,
            isTimeshiftContext = isTimeshiftContext,
            toggleActionIndex = toggleActionIndex,
            actions = actions,
            showMiniEpg = showMiniEpg,
            showProgramEpg = showProgramEpg,
            showGridEpg = showGridEpg,
            showControls = showControls,
            selectedSection = selectedSection,
            selectedIndex = selectedIndex,
            controlsActivityTick = controlsActivityTick,
            reason = "activity_start"
        )
    }

    // Resume is the last step of returning to the foreground and the handler that hands over
    // everything needed to restart managed playback.
    override fun onActivityResumed(activity: Activity) {
        // Same identity filter as in onActivityStarted; without it, another activity of the app
        // coming back to the front would also run the playback resume path.
        if (activity !== targetActivity) return
        // Receives nearly every field of this object: besides the overlay state it gets the VLC
        // session, the Exo live engine, sources, headers, subtitle delay, catch-up, timeshift and
        // replay seek state, and the recovery and seek job holders. Plain values such as url,
        // startPositionMs, contentType, title and the Boolean flags were fixed when this object
        // was built, while only the State and MutableState holders reflect later changes. Playing
        // a different URL or switching mode therefore needs a new callback object, since these
        // vals cannot be updated in place.
        resumeManagedPlaybackFromForeground(
            isTrailerPlayback = isTrailerPlayback,
            isResumeDebugPlayback = isResumeDebugPlayback,
            contentType = contentType,
            onRetryPlayback = onRetryPlayback,
            renderVideoSurface = renderVideoSurface,
            scope = scope,
            shouldResumeAfterBackground = shouldResumeAfterBackground,
            stoppedForBackground = stoppedForBackground,
            suppressPlayerControls = suppressPlayerControls,
            isInMiniMode = isInMiniMode,
            managesPlayback = managesPlayback,
            isVodOrEpisode = isVodOrEpisode,
            isReplayUrlSeekContext = isReplayUrlSeekContext,
            isTimeshiftContext = isTimeshiftContext,
            toggleActionIndex = toggleActionIndex,
            actions = actions,
            showMiniEpg = showMiniEpg,
            showProgramEpg = showProgramEpg,
            showGridEpg = showGridEpg,
            showControls = showControls,
            selectedSection = selectedSection,
            selectedIndex = selectedIndex,
            controlsActivityTick = controlsActivityTick,
            resumePositionAfterBackgroundMs = resumePositionAfterBackgroundMs,
            backgroundSurfaceResumeInProgress = backgroundSurfaceResumeInProgress,
            videoLayout = videoLayout,
            videoLayoutSize = videoLayoutSize,
            videoLayoutGeneration = videoLayoutGeneration,
            backgroundResumeJob = backgroundResumeJob,
            lastErrorLabel = lastErrorLabel,
            rootFocus = rootFocus,
            onStartLiveTimeshift = onStartLiveTimeshift,
            catchupRelaunchPolicy = catchupRelaunchPolicy,
            finalUnavailable = finalUnavailable,
            stablePlaybackSinceMs = stablePlaybackSinceMs,
            bufferedPercent = bufferedPercent,
            currentProgram = currentProgram,
            expectedDurationMs = expectedDurationMs,
            timeshiftProgramDurationMs = timeshiftProgramDurationMs,
            durationMs = durationMs,
            timeshiftLogicalBasePositionMs = timeshiftLogicalBasePositionMs,
            timeshiftLogicalBaseAtMs = timeshiftLogicalBaseAtMs,
            currentPositionMs = currentPositionMs,
            seekInFlightUntilMs = seekInFlightUntilMs,
            catchupRelaunchDecidedPendingFrame = catchupRelaunchDecidedPendingFrame,
            timelineLoadingHoldPositionMs = timelineLoadingHoldPositionMs,
            timelineLoadingPositionConfirmed = timelineLoadingPositionConfirmed,
            timeshiftUrlCommitJob = timeshiftUrlCommitJob,
            onReturnToLive = onReturnToLive,
            timeshiftLastUrlCommitAtMs = timeshiftLastUrlCommitAtMs,
            timeshiftPendingLogicalPositionMs = timeshiftPendingLogicalPositionMs,
            seekingViaUrl = seekingViaUrl,
            isPlaying = isPlaying,
            replayPositionGuard = replayPositionGuard,
            replayLockedPositionMs = replayLockedPositionMs,
            replayPositionLockUntilMs = replayPositionLockUntilMs,
            replayLastAcceptedProgramMs = replayLastAcceptedProgramMs,
            onStartReplaySeek = onStartReplaySeek,
            replayUrlSeekController = replayUrlSeekController,
            replaySameMinuteSeekJob = replaySameMinuteSeekJob,
            session = session,
            replayUrlBasePositionMs = replayUrlBasePositionMs,
            startPositionMs = startPositionMs,
            liveControl = liveControl,
            renderedFirstFrame = renderedFirstFrame,
            catchupRecoveryLocalRelaunchTargetMs = catchupRecoveryLocalRelaunchTargetMs,
            catchupRecoveryLocalRelaunchTick = catchupRecoveryLocalRelaunchTick,
            activeSourceIndex = activeSourceIndex,
            blockedPlaybackMessage = blockedPlaybackMessage,
            baseSources = baseSources,
            androidLive = androidLive,
            url = url,
            timeshiftMediaPositionMs = timeshiftMediaPositionMs,
            replayProgramListUrl = replayProgramListUrl,
            vodLaunchClock = vodLaunchClock,
            vodRelativeSeekCommitJob = vodRelativeSeekCommitJob,
            pendingKeepSeekJob = pendingKeepSeekJob,
            startupRetryJob = startupRetryJob,
            vodRecoveryJob = vodRecoveryJob,
            androidUnsupportedFallbackDone = androidUnsupportedFallbackDone,
            vodRetryStablePositionMs = vodRetryStablePositionMs,
            receivedTimeChangedForCurrentSource = receivedTimeChangedForCurrentSource,
            headers = headers,
            catchupCutResumeOffsetMs = catchupCutResumeOffsetMs,
            catchupCutBudgetedSerial = catchupCutBudgetedSerial,
            catchupCutRetries = catchupCutRetries,
            catchupRecoveryLocalOffsetMs = catchupRecoveryLocalOffsetMs,
            catchupRelayDirectFallbackDone = catchupRelayDirectFallbackDone,
            onlineSubtitleDelayMs = onlineSubtitleDelayMs,
            activeExternalSubtitleUrl = activeExternalSubtitleUrl,
            androidAppliedOnlineSubtitleDelayMs = androidAppliedOnlineSubtitleDelayMs,
            context = context,
            replayProgramKey = replayProgramKey,
            title = title,
            vodSeekGuardTargetMs = vodSeekGuardTargetMs,
            vodSeekGuardUntilMs = vodSeekGuardUntilMs,
            pendingVodSetTimeUntilReadyMs = pendingVodSetTimeUntilReadyMs,
            reason = "activity_resume"
        )
    }

    // Pause is handled, not only stop, so playback is acted on at the first sign of leaving the
    // foreground. It also covers cases where Android pauses an activity without stopping it, such
    // as when another activity only partly covers it.
    override fun onActivityPaused(activity: Activity) {
        // Events for other activities return here, so a different activity pausing never stops
        // this player.
        if (activity !== targetActivity) return
        // Hands over the position and duration holders, the replay lock and timeshift base values,
        // userPausedPlayback and finalUnavailable. It also passes the startup, VOD recovery,
        // timeshift recovery, keep-seek and subtitle relaunch job holders, plus the
        // disposableEffectScope given to this object. The pause path gets timeshiftRecoveryJob and
        // onlineSubtitleDelayRelaunchJob, which the resume path does not. Sources, headers, seek
        // controllers and the live engine are not passed on this path.
        pauseManagedPlaybackForBackground(
            isResumeDebugPlayback = isResumeDebugPlayback,
            disposableEffectScope = disposableEffectScope,
            isTrailerPlayback = isTrailerPlayback,
            renderVideoSurface = renderVideoSurface,
            stoppedForBackground = stoppedForBackground,
            liveControl = liveControl,
            isPlaying = isPlaying,
            backgroundResumeJob = backgroundResumeJob,
            isTimeshiftContext = isTimeshiftContext,
            isReplayUrlSeekContext = isReplayUrlSeekContext,
            isVodOrEpisode = isVodOrEpisode,
            startPositionMs = startPositionMs,
            expectedDurationMs = expectedDurationMs,
            timeshiftProgramDurationMs = timeshiftProgramDurationMs,
            currentProgram = currentProgram,
            durationMs = durationMs,
            userPausedPlayback = userPausedPlayback,
            finalUnavailable = finalUnavailable,
            timeshiftLogicalBaseAtMs = timeshiftLogicalBaseAtMs,
            timeshiftLogicalBasePositionMs = timeshiftLogicalBasePositionMs,
            replayPositionGuard = replayPositionGuard,
            replayLockedPositionMs = replayLockedPositionMs,
            replayPositionLockUntilMs = replayPositionLockUntilMs,
            replayUrlBasePositionMs = replayUrlBasePositionMs,
            currentPositionMs = currentPositionMs,
            receivedTimeChangedForCurrentSource = receivedTimeChangedForCurrentSource,
            vodRetryStablePositionMs = vodRetryStablePositionMs,
            resumePositionAfterBackgroundMs = resumePositionAfterBackgroundMs,
            shouldResumeAfterBackground = shouldResumeAfterBackground,
            backgroundSurfaceResumeInProgress = backgroundSurfaceResumeInProgress,
            startupRetryJob = startupRetryJob,
            vodRecoveryJob = vodRecoveryJob,
            timeshiftRecoveryJob = timeshiftRecoveryJob,
            pendingKeepSeekJob = pendingKeepSeekJob,
            onlineSubtitleDelayRelaunchJob = onlineSubtitleDelayRelaunchJob,
            session = session,
            videoLayout = videoLayout,
            videoLayoutSize = videoLayoutSize,
            videoLayoutGeneration = videoLayoutGeneration,
            bufferedPercent = bufferedPercent,
            stablePlaybackSinceMs = stablePlaybackSinceMs,
            lastErrorLabel = lastErrorLabel,
            reason = "activity_pause"
        )
    }

    // On a normal trip to the background Android delivers onPause and then onStop, so the same
    // routine runs twice in a row with identical arguments apart from reason. Any change to
    // pauseManagedPlaybackForBackground must cope with being entered again right after it ran. If
    // the activity is only paused, this handler never runs, so the pause call must be enough on
    // its own.
    override fun onActivityStopped(activity: Activity) {
        if (activity !== targetActivity) return
        // The argument list matches the onActivityPaused call field for field, so a parameter
        // added to the pause routine has to be added to both calls. The reason value
        // "activity_stop" is the only thing that lets the routine tell the two events apart.
        pauseManagedPlaybackForBackground(
            isResumeDebugPlayback = isResumeDebugPlayback,
            disposableEffectScope = disposableEffectScope,
            isTrailerPlayback = isTrailerPlayback,
            renderVideoSurface = renderVideoSurface,
            stoppedForBackground = stoppedForBackground,
            liveControl = liveControl,
            isPlaying = isPlaying,
            backgroundResumeJob = backgroundResumeJob,
            isTimeshiftContext = isTimeshiftContext,
            isReplayUrlSeekContext = isReplayUrlSeekContext,
            isVodOrEpisode = isVodOrEpisode,
            startPositionMs = startPositionMs,
            expectedDurationMs = expectedDurationMs,
            timeshiftProgramDurationMs = timeshiftProgramDurationMs,
            currentProgram = currentProgram,
            durationMs = durationMs,
            userPausedPlayback = userPausedPlayback,
            finalUnavailable = finalUnavailable,
            timeshiftLogicalBaseAtMs = timeshiftLogicalBaseAtMs,
            timeshiftLogicalBasePositionMs = timeshiftLogicalBasePositionMs,
            replayPositionGuard = replayPositionGuard,
            replayLockedPositionMs = replayLockedPositionMs,
            replayPositionLockUntilMs = replayPositionLockUntilMs,
            replayUrlBasePositionMs = replayUrlBasePositionMs,
            currentPositionMs = currentPositionMs,
            receivedTimeChangedForCurrentSource = receivedTimeChangedForCurrentSource,
            vodRetryStablePositionMs = vodRetryStablePositionMs,
            resumePositionAfterBackgroundMs = resumePositionAfterBackgroundMs,
            shouldResumeAfterBackground = shouldResumeAfterBackground,
            backgroundSurfaceResumeInProgress = backgroundSurfaceResumeInProgress,
            startupRetryJob = startupRetryJob,
            vodRecoveryJob = vodRecoveryJob,
            timeshiftRecoveryJob = timeshiftRecoveryJob,
            pendingKeepSeekJob = pendingKeepSeekJob,
            onlineSubtitleDelayRelaunchJob = onlineSubtitleDelayRelaunchJob,
            session = session,
            videoLayout = videoLayout,
            videoLayoutSize = videoLayoutSize,
            videoLayoutGeneration = videoLayoutGeneration,
            bufferedPercent = bufferedPercent,
            stablePlaybackSinceMs = stablePlaybackSinceMs,
            lastErrorLabel = lastErrorLabel,
            reason = "activity_stop"
        )
    }

    // This object writes nothing to the Bundle; the position and resume flags it hands over, such
    // as resumePositionAfterBackgroundMs and shouldResumeAfterBackground, live in the shared
    // holders instead.
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    // Destruction does no work here, and nothing in this object touches the session or the Job
    // holders when the activity is destroyed. Anything that must end together with the activity
    // has to happen in the pause routine or outside this class.
    override fun onActivityDestroyed(activity: Activity) = Unit
}
