/*
 * Starts one playback source on a VlcPlaybackSession and keeps the per-source playback state in
 * Compose mutable states. playSource picks the address, clears the flags tied to the previous
 * source and then calls session.play. A thrown error is recorded as its class name, and any start
 * that does not return true marks playback unavailable. PlaySourceStates holds the MutableState
 * objects that callers pass into playSource one by one, so the flags written here are the same
 * ones read elsewhere.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.atomic.AtomicLongArray
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Lance la source [sourceIndex] de [baseSources] (sinon [url]) sur [session] à [resumePosition] :
 * un catch-up passe par le relais local tant que [catchupRelayDirectFallbackDone] n'est pas levé,
 * sinon par son adresse directe. Une session qui ne démarre rien rend la lecture indisponible.
 */
internal suspend fun playSource(
    blockedPlaybackMessage: String?,
    baseSources: List<PlaybackSource>?,
    isTimeshiftContext: Boolean,
    isReplayUrlSeekContext: Boolean,
    androidLive: ExoLiveEngine?,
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
    contentType: String?,
    isResumeDebugPlayback: Boolean,
    vodRelativeSeekCommitJob: MutableState<Job?>,
    activeSourceIndex: MutableState<Int>,
    pendingKeepSeekJob: MutableState<Job?>,
    startupRetryJob: MutableState<Job?>,
    vodRecoveryJob: MutableState<Job?>,
    renderedFirstFrame: MutableState<Boolean>,
    stablePlaybackSinceMs: MutableState<Long>,
    bufferedPercent: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    finalUnavailable: MutableState<Boolean>,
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
    sourceIndex: Int,
    resumePosition: Long,
) {
    // A null baseSources or an index past its end falls back to url. With neither, the function
    // returns before touching any state, so activeSourceIndex and the flags keep their previous
    // values.
    val source = baseSources?.getOrNull(sourceIndex)?.url ?: url ?: return
    activeSourceIndex.value = sourceIndex
    // These three flags describe only the current source, so they are cleared before play is
    // called and the new source does not inherit the previous one's first frame, playing status or
    // time change.
    renderedFirstFrame.value = false
    isPlaying.value = false
    receivedTimeChangedForCurrentSource.value = false
    val started = runCatching {
        // Playback goes through the relay until catchupRelayDirectFallbackDone is set; once it is
        // true, the same call uses the source address directly.
        session.play(source, headers.value, true, resumePosition, throughRelay = !catchupRelayDirectFallbackDone.value)
    }
    started.exceptionOrNull()?.let {
        // runCatching also catches CancellationException, so it is rethrown to let the coroutine's
        // cancellation continue instead of being recorded as a playback error.
        if (it is CancellationException) throw it
        lastErrorLabel.value = it.javaClass.simpleName
    }
    // getOrDefault turns a thrown error into false, so both a refused start and an exception set
    // finalUnavailable; nothing here sets it back to false.
    if (!started.getOrDefault(false)) finalUnavailable.value = true
}

/** Les états de lecture que [playSource] et ses relances tiennent, hors de ceux que le lecteur montre. */
internal class PlaySourceStates {
    val vodRelativeSeekCommitJob = mutableStateOf<Job?>(null)
    /**
     * Starts at 0, the first entry of baseSources, until playSource records another index.
     */
    val activeSourceIndex = mutableStateOf(0)
    val pendingKeepSeekJob = mutableStateOf<Job?>(null)
    val startupRetryJob = mutableStateOf<Job?>(null)
    val vodRecoveryJob = mutableStateOf<Job?>(null)
    val renderedFirstFrame = mutableStateOf(false)
    val stablePlaybackSinceMs = mutableStateOf(0L)
    val bufferedPercent = mutableStateOf(0)
    /**
     * Stays null until a failed play stores the exception's simple class name.
     */
    val lastErrorLabel = mutableStateOf<String?>(null)
    val androidUnsupportedFallbackDone = mutableStateOf(false)
    val vodRetryStablePositionMs = mutableStateOf(0L)
    val receivedTimeChangedForCurrentSource = mutableStateOf(false)
    val durationMs = mutableStateOf(0L)
    val catchupCutResumeOffsetMs = mutableStateOf(0L)
    val catchupCutBudgetedSerial = mutableStateOf(0)
    val catchupCutRetries = mutableStateOf(0)
    val catchupRecoveryLocalOffsetMs = mutableStateOf(0L)
    /**
     * False at first, so the first play of a source goes through the relay.
     */
    val catchupRelayDirectFallbackDone = mutableStateOf(false)
    val onlineSubtitleDelayMs = mutableStateOf(0L)
    val activeExternalSubtitleUrl = mutableStateOf<String?>(null)
    val androidAppliedOnlineSubtitleDelayMs = mutableStateOf(0L)
    val vodSeekGuardTargetMs = mutableStateOf(0L)
    val vodSeekGuardUntilMs = mutableStateOf(0L)
    val seekInFlightUntilMs = mutableStateOf(0L)
    val currentProgram = mutableStateOf<EpgProgram?>(null)
    val timeshiftLogicalBasePositionMs = mutableStateOf(0L)
    val timeshiftLogicalBaseAtMs = mutableStateOf(0L)
    val pendingVodSetTimeUntilReadyMs = mutableStateOf(0L)
}
