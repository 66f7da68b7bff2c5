/*
 * Downloads a chosen online subtitle result, passes the downloaded URL to attachOnlineSubtitle,
 * and on success saves the choice as both a per-title and a season preference. Control runs in one
 * direction: download, attach, save and push preferences, then close the dialog. Each failure
 * writes a message into onlineSubtitleError instead. The code here reads or writes only a few of
 * the Compose MutableState holders it shares with the caller: the applying id, the error text, the
 * language, the delay and the dialog flag. Every other holder is forwarded unchanged to
 * attachOnlineSubtitle.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicLongArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.videolan.libvlc.MediaPlayer

/**
 * Declared suspend, so it must be called from a coroutine. Most parameters are passed through to
 * attachOnlineSubtitle under its ...State parameter names. The applying id is reset to null on the
 * download-failure return and at the normal end.
 */
private suspend fun chooseOnlineSubtitle(
    context: Context,
    result: OnlineSubtitleResult,
    onlineSubtitlePreferenceKey: String,
    onlineSubtitleSeasonPreferenceKey: String,
    onlineSubtitleApplyingId: MutableState<String?>,
    onlineSubtitleError: MutableState<String?>,
    onlineSubtitleLanguage: MutableState<String>,
    androidLive: ExoLiveEngine?,
    player: MediaPlayer,
    session: VlcPlaybackSession,
    baseSources: List<PlaybackSource>,
    lastOnlineSubtitleAttach: MutableState<OnlineSubtitleAttachRequest?>,
    onlineSubtitleDelayMs: MutableState<Long>,
    activeExternalSubtitleUrl: MutableState<String?>,
    selectedOnlineSubtitleId: MutableState<String?>,
    activeOnlineSubtitleLabel: MutableState<String?>,
    subtitlesChosenForCurrentPlayback: MutableState<Boolean>,
    liveControl: LivePlayerControl?,
    activeOnlineSubtitleTrackId: MutableState<String?>,
    subtitleTrackLabelOverrides: MutableState<Map<String, String>>,
    subtitleTracks: MutableState<List<VlcTrack>>,
    activeSourceIndex: MutableState<Int>,
    isVodOrEpisode: Boolean,
    startPositionMs: Long,
    currentPositionMs: MutableState<Long>,
    vodRetryStablePositionMs: MutableState<Long>,
    receivedTimeChangedForCurrentSource: MutableState<Boolean>,
    renderedFirstFrame: MutableState<Boolean>,
    blockedPlaybackMessage: String?,
    isTimeshiftContext: Boolean,
    isReplayUrlSeekContext: Boolean,
    streamUrl: String,
    onRetryPlayback: (Long?) -> Unit,
    expectedDurationMs: Long?,
    timeshiftMediaPositionMs: Long?,
    replayUrlBasePositionMs: Long?,
    replayProgramListUrl: String?,
    vodLaunchClock: AtomicLongArray,
    scope: CoroutineScope,
    contentType: String,
    isResumeDebugPlayback: Boolean,
    vodRelativeSeekCommitJob: MutableState<Job?>,
    pendingKeepSeekJob: MutableState<Job?>,
    startupRetryJob: MutableState<Job?>,
    vodRecoveryJob: MutableState<Job?>,
    stablePlaybackSinceMs: MutableState<Long>,
    bufferedPercent: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    finalUnavailable: MutableState<Boolean>,
    lastErrorLabel: MutableState<String>,
    stoppedForBackground: MutableState<Boolean>,
    androidUnsupportedFallbackDone: MutableState<Boolean>,
    durationMs: MutableState<Long>,
    headers: State<Map<String, String>?>,
    catchupCutResumeOffsetMs: MutableState<Long>,
    catchupCutBudgetedSerial: MutableState<Int>,
    catchupCutRetries: MutableState<Int>,
    catchupRecoveryLocalOffsetMs: MutableState<Long>,
    catchupRelayDirectFallbackDone: MutableState<Boolean>,
    androidAppliedOnlineSubtitleDelayMs: MutableState<Long>,
    isTrailerPlayback: Boolean,
    replayProgramKey: String,
    title: String?,
    vodSeekGuardTargetMs: MutableState<Long?>,
    vodSeekGuardUntilMs: MutableState<Long?>,
    seekInFlightUntilMs: MutableState<Long?>,
    timeshiftProgramDurationMs: Long,
    currentProgram: State<EpgProgram?>,
    timeshiftLogicalBasePositionMs: MutableState<Long>,
    timeshiftLogicalBaseAtMs: MutableState<Long>,
    pendingVodSetTimeUntilReadyMs: MutableState<Long?>,
    showOnlineSubtitleDialog: MutableState<Boolean>,
) {
    // The download is looked up by the result's token. The returned object reports success through
    // ok, a url to load and a message for the user.
    val downloaded = OnlineSubtitleClient.download(context = context, token = result.token)
    // A result that is ok but has a blank URL also counts as a failure. This means
    // attachOnlineSubtitle is never called with an empty URL.
    if (!downloaded.ok || downloaded.url.isBlank()) {
        onlineSubtitleApplyingId.value = null
        // When the download gives no message, a fixed French error text is shown instead, matching
        // the other messages in this function.
        onlineSubtitleError.value = downloaded.message.ifBlank { "Téléchargement impossible." }
        return
    }
    // The language falls back in three steps: the user's chosen language, then the result's own
    // language, then "fr". For example, a blank choice with result.language "en" gives "en", and
    // both blank gives "fr".
    val attached = attachOnlineSubtitle(
        downloadedUrl = downloaded.url,
        id = result.id,
        label = result.label,
        provider = result.provider,
        language = onlineSubtitleLanguage.value.ifBlank { result.language.ifBlank { "fr" } },
        fps = result.fps,
        androidLive = androidLive,
        player = player,
        session = session,
        baseSources = baseSources,
        attachRequestState = lastOnlineSubtitleAttach,
        delayMsState = onlineSubtitleDelayMs,
        activeExternalSubtitleUrlState = activeExternalSubtitleUrl,
        selectedOnlineSubtitleIdState = selectedOnlineSubtitleId,
        activeOnlineSubtitleLabelState = activeOnlineSubtitleLabel,
        subtitlesChosenForCurrentPlaybackState = subtitlesChosenForCurrentPlayback,
        liveControl = liveControl,
        activeOnlineSubtitleTrackIdState = activeOnlineSubtitleTrackId,
        subtitleTrackLabelOverridesState = subtitleTrackLabelOverrides,
        subtitleTracksState = subtitleTracks,
        activeSourceIndexState = activeSourceIndex,
        isVodOrEpisode = isVodOrEpisode,
        startPositionMs = startPositionMs,
        currentPositionMsState = currentPositionMs,
        vodRetryStablePositionMsState = vodRetryStablePositionMs,
        receivedTimeChangedState = receivedTimeChangedForCurrentSource,
        renderedFirstFrameState = renderedFirstFrame,
        blockedPlaybackMessage = blockedPlaybackMessage,
        isTimeshiftContext = isTimeshiftContext,
        isReplayUrlSeekContext = isReplayUrlSeekContext,
        streamUrl = streamUrl,
        onRetryPlayback = onRetryPlayback,
        expectedDurationMs = expectedDurationMs,
        timeshiftMediaPositionMs = timeshiftMediaPositionMs,
        replayUrlBasePositionMs = replayUrlBasePositionMs,
        replayProgramListUrl = replayProgramListUrl,
        vodLaunchClockState = vodLaunchClock,
        scope = scope,
        contentType = contentType,
        isResumeDebugPlayback = isResumeDebugPlayback,
        vodRelativeSeekCommitJobState = vodRelativeSeekCommitJob,
        pendingKeepSeekJobState = pendingKeepSeekJob,
        startupRetryJobState = startupRetryJob,
        vodRecoveryJobState = vodRecoveryJob,
        stablePlaybackSinceMsState = stablePlaybackSinceMs,
        bufferedPercentState = bufferedPercent,
        isPlayingState = isPlaying,
        finalUnavailableState = finalUnavailable,
        lastErrorLabelState = lastErrorLabel,
        stoppedForBackgroundState = stoppedForBackground,
        androidUnsupportedFallbackDoneState = androidUnsupportedFallbackDone,
        durationMsState = durationMs,
        headersState = headers,
        catchupCutResumeOffsetMsState = catchupCutResumeOffsetMs,
        catchupCutBudgetedSerialState = catchupCutBudgetedSerial,
        catchupCutRetriesState = catchupCutRetries,
        catchupRecoveryLocalOffsetMsState = catchupRecoveryLocalOffsetMs,
        catchupRelayDirectFallbackDoneState = catchupRelayDirectFallbackDone,
        androidAppliedOnlineSubtitleDelayMsState = androidAppliedOnlineSubtitleDelayMs,
        isTrailerPlayback = isTrailerPlayback,
        context = context,
        replaySubtitleProgramKey = replayProgramKey,
        playerTitle = title,
        vodSeekGuardTargetMsState = vodSeekGuardTargetMs,
        vodSeekGuardUntilMsState = vodSeekGuardUntilMs,
        seekInFlightUntilMsState = seekInFlightUntilMs,
        timeshiftProgramDurationMs = timeshiftProgramDurationMs,
        currentProgramState = currentProgram,
        timeshiftLogicalBasePositionMsState = timeshiftLogicalBasePositionMs,
        timeshiftLogicalBaseAtMsState = timeshiftLogicalBaseAtMs,
        pendingVodSetTimeUntilReadyMsState = pendingVodSetTimeUntilReadyMs,
    )
    // The Boolean returned by attachOnlineSubtitle is the only signal of success. Preferences are
    // saved only when it is true.
    if (attached) {
        // This uses the same fallback chain as the attach call, so the stored language is built
        // the same way as the one passed to the player.
        val language = onlineSubtitleLanguage.value.ifBlank { result.language.ifBlank { "fr" } }
        // The delay is read after attachOnlineSubtitle has run. Since that call received
        // onlineSubtitleDelayMs as delayMsState, any value it stored there is the one that gets
        // saved.
        val delay = onlineSubtitleDelayMs.value
        // The per-title preference is saved under onlineSubtitlePreferenceKey. The value it
        // returns is what gets pushed below.
        val saved = PlayerSubtitlePreferencesStore.saveOnline(
            context = context,
            key = onlineSubtitlePreferenceKey,
            result = result,
            language = language,
            delayMs = delay,
        )
        // The season rule stores the same result, language and delay under the season key. Its
        // return value is not used, so only the per-title save is pushed.
        PlayerSubtitlePreferencesStore.saveSeasonRule(
            context = context,
            key = onlineSubtitleSeasonPreferenceKey,
            result = result,
            language = language,
            delayMs = delay,
        )
        // Garder le choix et le décalage.
        pushPlayerSubtitlePreferences(scope, context, saved)
        // The dialog closes only on success. On failure it stays open so the error text remains
        // visible.
        showOnlineSubtitleDialog.value = false
    } else {
        // This covers a download that worked but an attach that returned false. The message says
        // the file was downloaded but the player did not confirm activation.
        onlineSubtitleError.value = "Sous-titre téléchargé, activation VLC non confirmée."
    }
    // This is reached after both the success and the attach-failure branches, so the applying
    // indicator clears either way.
    onlineSubtitleApplyingId.value = null
}
